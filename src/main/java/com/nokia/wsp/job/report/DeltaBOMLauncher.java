/*
 * Builds two single-step Spring Batch jobs, delta BOM and delta BOQ, which differ only in whether
 * counts are keyed by network element and part number or by part number alone. launch checks the
 * request, loads every design through the engine factory, derives the output path and runs the
 * chosen job with that path and the request as job parameters. The tasklet rebuilds each design's
 * bill of materials, compares the base with every target and writes one sheet or JSON entry per
 * target. The file extension set in launch decides JSON or xlsx in write.
 */
package com.nokia.wsp.job.report;

import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.controller.reports.DeltaBOMDownloadRequestResponseData;
import com.nokia.wsp.controller.requestdata.report.DeltaBOMRequestData.Format;
import com.nokia.wsp.controller.requestdata.report.DeltaBomRequestDataV2;
import com.nokia.wsp.datamodel.BOMReportSettings;
import com.nokia.wsp.datamodel.BOMReportSettingsRepository;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;

/**
 * Launches the delta BOM and delta BOQ Spring Batch jobs. A job compares the bill of materials (cards by part number;
 * BOQ: by network element and part number, both with the design's spares) of a base design with each target design
 * and writes one sheet (JSON: one entry) per target under ngpt.output.report.
 */
@Component
public class DeltaBOMLauncher {
	private final JobLauncher jobLauncher;
	private final Job deltaBomJob;
	private final Job deltaBoqJob;
	private final EptDesignInterfaceFactory eptDesignInterfaceFactory;
	private final BOMReportSettingsRepository bomSettingsRepository;

	/**
	 * Report output root; launch resolves each file under it as an absolute, normalized path.
	 */
	@Value("${ngpt.output.report}")
	private String outputReportFolder;

	public DeltaBOMLauncher(JobRepository jobRepository, PlatformTransactionManager transactionManager, JobLauncher jobLauncher,
			EptDesignInterfaceFactory eptDesignInterfaceFactory, BOMReportSettingsRepository bomSettingsRepository) {
		this.jobLauncher = jobLauncher;
		this.eptDesignInterfaceFactory = eptDesignInterfaceFactory;
		this.bomSettingsRepository = bomSettingsRepository;
		this.deltaBomJob = job("deltaBOMJob", false, jobRepository, transactionManager);
		this.deltaBoqJob = job("deltaBOQJob", true, jobRepository, transactionManager);
	}

	/** Runs the delta BOM job; the answer names the file it writes, the job's id and its status. */
	public DeltaBOMDownloadRequestResponseData startJob(DeltaBomRequestDataV2 request, String userName, String sessionId, Date startTime)
			throws WspMessageI18nException, JobExecutionAlreadyRunningException, JobRestartException,
			JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		return launch(request, userName, sessionId, startTime, false);
	}

	/** Checks that every design loads, then runs the delta BOM (or BOQ) job. */
	DeltaBOMDownloadRequestResponseData launch(DeltaBomRequestDataV2 request, String userName, String sessionId, Date startTime,
			boolean boq) throws WspMessageI18nException, JobExecutionAlreadyRunningException, JobRestartException,
			JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		// Rejects a null, empty or null-holding target list before any engine is loaded.
		if (request.targetDesignIds == null || request.targetDesignIds.isEmpty()
				|| request.targetDesignIds.stream().anyMatch(Objects::isNull)) {
			throw new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.reportRequest.badRequest",
					Map.<String, Serializable>of("message", "targetDesignIds must name one or more designs")));
		}
		WspUserSession session = new WspUserSession(userName, sessionId);
		// Loading the base and each target here makes an unloadable design fail the request with
		// WspMessageI18nException instead of failing inside the job.
		eptDesignInterfaceFactory.getEptEngineServices(session, request.baseDesignId);
		for (Long target : request.targetDesignIds) {
			eptDesignInterfaceFactory.getEptEngineServices(session, target);
		}
		// Example: targets [7, 9] join to "7_9"; write splits on "_" to get them back.
		String targets = request.targetDesignIds.stream().map(String::valueOf).collect(Collectors.joining("_"));
		// Base 5, targets 7_9 and start time 1000 ms give DeltaBOM_Report_from_5_7_9_1000.xlsx;
		// the JSON format ends in .json instead, and write relies on that suffix.
		Path file = Paths.get(outputReportFolder, (boq ? "DeltaBOQ" : "DeltaBOM") + "_Report_from_" + request.baseDesignId + "_"
				+ targets + "_" + startTime.getTime() + (request.format == Format.JSON ? ".json" : ".xlsx")).toAbsolutePath().normalize();
		// The start time enters only through the file parameter, so launches at different times
		// form separate job instances. Null user or session are stored as empty strings, and a
		// null deltaType becomes the text "null", which write treats as differential.
		JobParameters parameters = new JobParametersBuilder().addLong("base", request.baseDesignId).addString("targets", targets)
				.addString("deltaType", String.valueOf(request.deltaType)).addString("file", file.toString())
				.addString("user", Objects.toString(userName, "")).addString("session", Objects.toString(sessionId, ""))
				.toJobParameters();
		// The status is whatever the launcher returns: final when it runs the job in the calling
		// thread, earlier when it hands the job off.
		JobExecution execution = jobLauncher.run(boq ? deltaBoqJob : deltaBomJob, parameters);
		DeltaBOMDownloadRequestResponseData data = new DeltaBOMDownloadRequestResponseData();
		data.fileLocation = file.toString();
		data.jobId = execution.getJobId();
		data.status = execution.getStatus().name();
		return data;
	}

	private Job job(String name, boolean boq, JobRepository jobRepository, PlatformTransactionManager transactionManager) {
		// Each job has one tasklet step that runs write once with the job's own parameters and
		// then finishes.
		return new JobBuilder(name, jobRepository).start(new StepBuilder(name + "Step", jobRepository).tasklet((contribution, context) -> {
			write(context.getStepContext().getStepExecution().getJobParameters(), boq);
			return RepeatStatus.FINISHED;
		}, transactionManager).build()).build();
	}

	/** Incremental keeps the part numbers the target has more of; differential every change, with its sign. */
	private void write(JobParameters parameters, boolean boq) throws Exception {
		// Rebuilds the session from job parameters, where a missing user or session is an empty
		// string, not null.
		WspUserSession session = new WspUserSession(parameters.getString("user"), parameters.getString("session"));
		// Column names pair positionally with the key parts followed by the base, target and delta
		// counts.
		List<String> columns = boq ? List.of("networkElement", "partNumber", "base", "target", "delta")
				: List.of("partNumber", "base", "target", "delta");
		// Any deltaType text other than INCREMENTAL, including "null", selects differential.
		boolean incremental = "INCREMENTAL".equals(parameters.getString("deltaType"));
		Map<List<String>, Integer> base = bom(session, parameters.getLong("base"), boq);
		Map<String, List<Map<String, Object>>> deltas = new LinkedHashMap<>();
		for (String target : parameters.getString("targets").split("_")) {
			Map<List<String>, Integer> other = bom(session, Long.parseLong(target), boq);
			// Union of both designs' keys sorted by their list text, e.g. "[A1]" before "[B2]", so
			// a part missing on one side still gets a row with count 0.
			Set<List<String>> keys = new TreeSet<>(Comparator.comparing(Object::toString));
			keys.addAll(base.keySet());
			keys.addAll(other.keySet());
			List<Map<String, Object>> rows = new ArrayList<>();
			for (List<String> key : keys) {
				int from = base.getOrDefault(key, 0);
				int to = other.getOrDefault(key, 0);
				// Example: base 3, target 5 keeps a row with delta 2 in both modes; base 5, target
				// 3 gives delta -2 only in differential mode; equal counts never produce a row.
				if (incremental ? to > from : to != from) {
					List<Object> values = new ArrayList<>(key);
					values.addAll(List.of(from, to, to - from));
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						row.put(columns.get(i), values.get(i));
					}
					rows.add(row);
				}
			}
			// Keyed by the target id text in request order; a repeated target id overwrites its
			// earlier entry.
			deltas.put(target, rows);
		}
		Path file = Paths.get(parameters.getString("file"));
		Files.createDirectories(file.getParent());
		if (file.toString().endsWith(".json")) {
			new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file.toFile(), deltas);
			return;
		}
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			for (Map.Entry<String, List<Map<String, Object>>> delta : deltas.entrySet()) {
				// One sheet per target, named from its id, with the column names in row 0.
				XSSFSheet sheet = book.createSheet("Design " + delta.getKey());
				Row header = sheet.createRow(0);
				for (int i = 0; i < columns.size(); i++) {
					header.createCell(i).setCellValue(columns.get(i));
				}
				for (Map<String, Object> values : delta.getValue()) {
					Row row = sheet.createRow(sheet.getLastRowNum() + 1);
					int cell = 0;
					for (Object value : values.values()) {
						// Counts become numeric cells; key parts are strings.
						if (value instanceof Integer n) {
							row.createCell(cell++).setCellValue(n);
						} else {
							row.createCell(cell++).setCellValue((String) value);
						}
					}
				}
			}
			book.write(out);
		}
	}

	private Map<List<String>, Integer> bom(WspUserSession session, long designId, boolean boq) throws WspMessageI18nException {
		// Designs without saved settings get 0 percent spares.
		int spares = bomSettingsRepository.findById(designId).map(BOMReportSettings::getSparePercentage).orElse(0);
		// Loads the engine if needed and asks it for counts keyed by part number, or by network
		// element and part number for BOQ.
		return eptDesignInterfaceFactory.getEptEngineServices(session, designId).getReportOperations().billOfMaterials(boq, spares);
	}
}
