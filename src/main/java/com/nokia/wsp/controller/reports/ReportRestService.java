/*
 * Serves the report endpoints. It reads and writes a design's BOM settings and returns paged sCRM
 * records that match query filters. It also has the design's EPT engine report operations write
 * BOM, BOQ, demand, wizard and network optimization files. The report operations are resolved on
 * each call from the current user session and the design id, through the inherited
 * getEptEngineServicesForService. Output goes under outputReportFolder/designId, and getReportFile
 * only returns regular files inside that design's folder. Bad input becomes a
 * WspMessageI18nException built from the err.reportRequest.badRequest key.
 */
package com.nokia.wsp.controller.reports;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.service.intf.IEptEngineReportOperations;
import com.nokia.ngpt.app.controller.enums.ReportTypes;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.controller.requestdata.report.WizardReportRequestData;
import com.nokia.wsp.controller.responsedata.reports.ReportResponseData;
import com.nokia.wsp.datamodel.BOMReportSettings;
import com.nokia.wsp.datamodel.BOMReportSettingsRepository;
import com.nokia.wsp.datamodel.scheduler.Scrm;
import com.nokia.wsp.datamodel.scheduler.ScrmRepository;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.DesignService;
import com.nokia.wsp.service.EptBaseRestControllerService;
import com.nokia.wsp.service.IUserSessionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * BOM settings, sCRM records and the design reports of the report endpoints. Reports of a design are written under
 * ngpt.output.report/&lt;designId&gt;.
 */
@Service
public class ReportRestService extends EptBaseRestControllerService {
	/**
	 * Each bound has at most 9 digits, so Integer.parseInt cannot overflow. Valid examples are
	 * "items=0-24" and "items=10-ALL".
	 */
	private static final Pattern RANGE = Pattern.compile("items=(\\d{1,9})-(\\d{1,9}|ALL)");

	private final IUserSessionService userSessionService;
	private final DesignService designService;
	private final BOMReportSettingsRepository bomSettingsRepository;
	private final ScrmRepository scrmRepository;

	/**
	 * Root for every report path built below. It is injected from the ngpt.output.report property.
	 */
	@Value("${ngpt.output.report}")
	private String outputReportFolder;

	public ReportRestService(EptDesignInterfaceFactory eptDesignInterfaceFactory, IUserSessionService userSessionService,
			DesignService designService, BOMReportSettingsRepository bomSettingsRepository, ScrmRepository scrmRepository) {
		super(eptDesignInterfaceFactory);
		this.userSessionService = userSessionService;
		this.designService = designService;
		this.bomSettingsRepository = bomSettingsRepository;
		this.scrmRepository = scrmRepository;
	}

	public BOMReportSettings getBOMReportSettings(long designId) throws WspMessageI18nException {
		// The design lookup runs first, so a design that getDesignById rejects fails before any
		// settings are read. Its result is not used.
		designService.getDesignById(designId);
		return bomSettings(designId);
	}

	public void validateBomSettings(BOMReportSettings settings) throws WspMessageI18nException {
		// Both bounds are inclusive: 0 and 100 pass, while -1 and 101 are refused.
		if (settings.getSparePercentage() < 0 || settings.getSparePercentage() > 100) {
			throw badRequest("sparePercentage must be between 0 and 100");
		}
	}

	public BOMReportSettings updateBOMReportSettings(long designId, BOMReportSettings settings) throws WspMessageI18nException {
		designService.getDesignById(designId);
		// The id from the path replaces any id in the body. Settings are keyed by design id, so
		// the save always targets this design's row.
		settings.setDesignId(designId);
		return bomSettingsRepository.save(settings);
	}

	/** sCRM records whose fields contain the query values (ignoring case), in id order; the range selects a slice. */
	public List<Scrm> getScrm(HttpServletResponse response, String range, Map<String, String> queryMap) throws WspMessageI18nException {
		// matches() requires the whole string to fit the pattern, so trailing text is refused.
		Matcher matcher = RANGE.matcher(range);
		if (!matcher.matches()) {
			throw badRequest("range must be items=<from>-<to|ALL>");
		}
		Scrm probe;
		try {
			// Jackson maps each query parameter name onto a Scrm property. A name it cannot map
			// raises IllegalArgumentException, which is reported as a bad request.
			probe = new ObjectMapper().convertValue(queryMap, Scrm.class);
		} catch (IllegalArgumentException e) {
			throw badRequest("unknown sCRM filter in " + queryMap.keySet());
		}
		// This is query by example: each non-null probe field is a filter, and string fields match
		// as case-insensitive substrings. All matches are loaded, sorted by id, and then sliced in
		// memory.
		List<Scrm> all = scrmRepository.findAll(Example.of(probe, ExampleMatcher.matching().withIgnoreCase()
				.withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING)), Sort.by("id"));
		int from = Integer.parseInt(matcher.group(1));
		// With 30 matches, "items=10-ALL" gives from 10 and to 29, and "items=25-99" clamps to to
		// 29. With no matches, to is -1.
		int to = "ALL".equals(matcher.group(2)) ? all.size() - 1 : Math.min(Integer.parseInt(matcher.group(2)), all.size() - 1);
		response.setHeader("Content-Range", (from <= to ? "items " + from + "-" + to : "items *") + "/" + all.size());
		// subList's end is exclusive, hence to + 1. The result is a view over the loaded list.
		return from <= to ? all.subList(from, to + 1) : List.of();
	}

	public EptReportResponse generateBOQReport(long designId, HttpServletRequest request) throws WspMessageI18nException {
		// A BOQ with no demand filters, written as xlsx to the design's report folder.
		return getL0Report(designId, ReportTypes.BOQ, null, null, null, request, null, false);
	}

	/**
	 * BOM/BOQ (with the design's spares), or the design's demands of the given client type, OTs and ids (client-rate or
	 * available-resource specific), written to outputFolder (null: the design's report folder); other types are refused.
	 */
	public EptReportResponse getL0Report(long designId, ReportTypes reportType, String clientType, List<String> otList,
			List<Long> entityIds, HttpServletRequest request, String outputFolder, boolean csv) throws WspMessageI18nException {
		// The path is built before the switch, so a null reportType is refused with a bad request
		// here. The file name is the type's report name plus .csv or .xlsx.
		String file = Paths.get(outputFolder == null ? file(designId, "") : outputFolder, type(reportType).getReportName()
				+ (csv ? ".csv" : ".xlsx")).toString();
		return switch (reportType) {
		// BOM and BOQ share one engine call and differ only in the flag. The spare percentage
		// comes from the stored settings, or from new unsaved defaults.
		case BOM, BOQ -> reports(designId).bomReport(file, reportType == ReportTypes.BOQ, bomSettings(designId).getSparePercentage());
		case CLIENT_RATE_SPECIFIC, AVAILABLE_RESOURCE_SPECIFIC ->
			reports(designId).demandReport(file, reportType.getDisplayName(), clientType, otList, entityIds);
		// Other report types are not thrown. They come back as an Error response.
		default -> refused(reportType);
		};
	}

	public Map<String, List<String>> getFormDataForAvailableResourceReportSpecific(long designId, Boolean isOtnEnabled)
			throws WspMessageI18nException {
		// A null isOtnEnabled is treated as false.
		return reports(designId).resourceFormData(Boolean.TRUE.equals(isOtnEnabled));
	}

	public EptReportResponse generateWizardReport(long designId, WizardReportRequestData data) throws WspMessageI18nException {
		// Only the two demand report types are generated here, into the design's wizard subfolder.
		// A null type is refused with a bad request.
		return switch (type(data.reportType)) {
		case CLIENT_RATE_SPECIFIC, AVAILABLE_RESOURCE_SPECIFIC -> reports(designId).wizardReport(file(designId, "wizard"),
				data.reportType.getReportName(), data.clientType, data.otList, data.entityIds);
		default -> refused(data.reportType);
		};
	}

	public ReportResponseData getWizardReportResponseData(Map<String, List<Long>> fileNameEntityMap) {
		ReportResponseData data = new ReportResponseData();
		// Each map key is a file path. After it is made absolute and normalized, it is stored
		// relative to the report root. For example, root /out and /out/7/wizard/a.xlsx give
		// "7/wizard/a.xlsx".
		Path root = Paths.get(outputReportFolder).toAbsolutePath().normalize();
		fileNameEntityMap.forEach((file, ids) -> data.getReportFiles()
				.put(root.relativize(Paths.get(file).toAbsolutePath().normalize()).toString(), ids));
		return data;
	}

	/** A report file of the design, by its path relative to the report folder; null if it is not there. */
	public FileSystemResource getReportFile(long designId, String relativePath) {
		Path root = Paths.get(outputReportFolder).toAbsolutePath().normalize();
		// normalize collapses ".." segments before the check. Path.startsWith compares whole name
		// elements, so for design 7, "7/wizard/a.xlsx" passes while "7/../8/a.xlsx" and
		// "70/a.xlsx" give null.
		Path file = root.resolve(relativePath).normalize();
		return file.startsWith(root.resolve(String.valueOf(designId))) && Files.isRegularFile(file) ? new FileSystemResource(file) : null;
	}

	public EptReportResponse networkOptimizationReport(long designId, Long[] entityList, String layerType) throws WspMessageI18nException {
		// The file name is fixed for each design, and the entity array is passed on as a list.
		return reports(designId).networkOptimization(file(designId, "Network_Optimization.xlsx"), Arrays.asList(entityList), layerType);
	}

	private BOMReportSettings bomSettings(long designId) {
		// If no settings are stored, a new object carrying only the design id is returned. It is
		// not saved until updateBOMReportSettings is called.
		return bomSettingsRepository.findById(designId).orElseGet(() -> {
			BOMReportSettings settings = new BOMReportSettings();
			settings.setDesignId(designId);
			return settings;
		});
	}

	private IEptEngineReportOperations reports(long designId) throws WspMessageI18nException {
		// The session is fetched on every call, and a failure to get it propagates as
		// WspMessageI18nException.
		return getEptEngineServicesForService(userSessionService.getUserSession(), designId).getReportOperations();
	}

	private String file(long designId, String name) {
		// For example, folder "/out", design 7 and name "wizard" give "/out/7/wizard".
		return Paths.get(outputReportFolder, String.valueOf(designId), name).toString();
	}

	private static ReportTypes type(ReportTypes reportType) throws WspMessageI18nException {
		if (reportType == null) {
			throw badRequest("reportType is required");
		}
		return reportType;
	}

	/**
	 * The message and its params go into an Error response instead of an exception, so the caller
	 * still gets an EptReportResponse.
	 */
	private static EptReportResponse refused(ReportTypes reportType) {
		WspMessageI18n i18n = badRequest(reportType + " is not generated by this request").getI18n();
		return new EptReportResponse(EptResponseType.Error, i18n, i18n.getParams());
	}

	/**
	 * The text fills the {message} placeholder. If the key is found in messages.properties, its
	 * last segment "badRequest" gives status 400. Otherwise the key itself becomes the message,
	 * with status 500.
	 */
	private static WspMessageI18nException badRequest(String message) {
		return new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.reportRequest.badRequest",
				Map.<String, Serializable>of("message", message)));
	}
}
