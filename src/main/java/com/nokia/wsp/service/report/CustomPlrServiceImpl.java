/*
 * Keeps custom PLR specs (a file name plus named sheets of PLR columns) in the repository and
 * builds reports from a design's PLR table. Report calls have the engine export the PLR as a CSV
 * into a new file of the report folder, parse it into header-keyed row maps, filter them on the
 * PLR key columns, and write CSV or XLSX files named after the spec and design. Viewer calls take
 * a PLR file path from the client and resolve it through checked, so only files under the report
 * folder are read or served. The report folder is normalized once and shared by newFile and
 * checked.
 */
package com.nokia.wsp.service.report;

import static com.nokia.eptengine.service.intf.IEptEnginePlrOperations.PLR_KEYS;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import com.lucent.ept.plr.DemandPLRData;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.service.intf.IEptEnginePlrOperations;
import com.nokia.ngpt.platform.util.message.WspMessageI18nDesignMgrFormatter;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.controller.requestdata.report.CustomPlrReportSheets;
import com.nokia.wsp.controller.requestdata.report.CustomPlrRequestData;
import com.nokia.wsp.datamodel.WspCustomPlr;
import com.nokia.wsp.datamodel.WspCustomPlrRepository;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.datamodel.dto.CustomPlrDiagramResponseDto;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.EptBaseRestControllerService;
import com.nokia.wsp.service.IUserSessionService;

@Service
public class CustomPlrServiceImpl extends EptBaseRestControllerService implements CustomPlrService {
	/**
	 * Message keys: bad spec input, an unreadable or malformed PLR file, and a missing file.
	 */
	private static final String BAD_SPEC = "err.customPlr.spec.badRequest";
	private static final String BAD_FILE = "err.customPlr.file.badRequest";
	private static final String NOT_FOUND = "err.customPlr.file.notFound";
	private final WspCustomPlrRepository repository;
	private final IUserSessionService userSessionService;
	/**
	 * Absolute and normalized once, so the startsWith checks in checked compare paths of the same
	 * form.
	 */
	private final Path reportFolder;

	public CustomPlrServiceImpl(EptDesignInterfaceFactory eptDesignInterfaceFactory, WspCustomPlrRepository repository,
			IUserSessionService userSessionService, @Value("${ngpt.output.report}") String reportFolder) {
		super(eptDesignInterfaceFactory);
		this.repository = repository;
		this.userSessionService = userSessionService;
		this.reportFolder = Path.of(reportFolder).toAbsolutePath().normalize();
	}

	@Override
	public WspCustomPlr createCustomPlrSpec(CustomPlrRequestData data) throws WspMessageI18nException {
		// A new spec has a null id, so save treats any stored spec with the same file name as a
		// conflict.
		return save(new WspCustomPlr(), data);
	}

	@Override
	public List<WspCustomPlr> getCustomPlrSpecList() {
		return repository.findAll();
	}

	@Override
	public List<WspCustomPlr> deleteCustomPlrSpec(String fileName) throws WspMessageI18nException {
		// Looking the spec up first makes an unknown name fail with not-found before anything is
		// deleted.
		repository.delete(getCustomPlrSpec(fileName));
		return repository.findAll();
	}

	@Override
	public List<WspCustomPlr> deleteCustomPlrSpecById(long id) throws WspMessageI18nException {
		repository.delete(getCustomPlrSpecById(id));
		return repository.findAll();
	}

	@Override
	public WspCustomPlr getCustomPlrSpec(String fileName) throws WspMessageI18nException {
		return repository.findByFileName(fileName).orElseThrow(() -> error("err.customPlr.spec.notFound", fileName));
	}

	@Override
	public WspCustomPlr getCustomPlrSpecById(long id) throws WspMessageI18nException {
		return repository.findById(id).orElseThrow(() -> error("err.customPlr.spec.notFound", String.valueOf(id)));
	}

	@Override
	public WspCustomPlr editCustomPlrSpec(long customPlrId, CustomPlrRequestData data) throws WspMessageI18nException {
		// The stored spec keeps its id, so save lets it keep its own file name.
		return save(getCustomPlrSpecById(customPlrId), data);
	}

	/** Saves the spec with the data; its file name must be free; the owner is the creator. */
	private WspCustomPlr save(WspCustomPlr spec, CustomPlrRequestData data) throws WspMessageI18nException {
		// Validation runs before anything is written: the name, then the sheets, then the name's
		// uniqueness.
		if (data.getFileName() == null || data.getFileName().isBlank()) {
			throw error(BAD_SPEC, "the file name is missing");
		}
		checkSheets(data.getSheets());
		Optional<WspCustomPlr> same = repository.findByFileName(data.getFileName());
		// A stored spec with this name is a conflict unless it is the spec being edited; for
		// example, editing spec 7 to a name held by spec 9 fails.
		if (same.isPresent() && !same.get().getId().equals(spec.getId())) {
			throw error("err.customPlr.exists.conflict", data.getFileName());
		}
		// The owner is set only when empty, so edits keep the creator.
		if (spec.getOwner() == null) {
			spec.setOwner(userSessionService.getUserSession().getUserName());
		}
		spec.setFileName(data.getFileName());
		spec.setSheets(data.getSheets());
		spec.setLastModified(new Date());
		return repository.save(spec);
	}

	/** Sheets need distinct names and PLR columns. */
	private static void checkSheets(List<CustomPlrReportSheets> sheets) throws WspMessageI18nException {
		if (sheets == null || sheets.isEmpty()) {
			throw error(BAD_SPEC, "no sheets");
		}
		// Every column of every PLR sheet, flattened into one list, so a spec sheet may mix
		// columns from different PLR sheets.
		List<String> known = IEptEnginePlrOperations.plrColumns().values().stream().flatMap(List::stream).toList();
		Set<String> names = new HashSet<>();
		for (CustomPlrReportSheets sheet : sheets) {
			String name = sheet.getSheetName();
			// Names are compared after WorkbookUtil's sheet-name cleanup (invalid characters
			// replaced, length cut to 31), so two names that differ only there collide, just as
			// they would in the workbook.
			if (name == null || name.isBlank() || !names.add(WorkbookUtil.createSafeSheetName(name))) {
				throw error(BAD_SPEC, "each sheet needs its own name");
			}
			// Each sheet needs at least one column, and every column must be a known PLR column;
			// repeats are not refused.
			if (sheet.getColumns() == null || sheet.getColumns().isEmpty() || !known.containsAll(sheet.getColumns())) {
				throw error(BAD_SPEC, "sheet " + name + " needs columns among " + known);
			}
		}
	}

	@Override
	public Map<String, ArrayList<String>> getCustomPlrColumnList() {
		// The LinkedHashMap keeps the engine's sheet order; each list is copied into an ArrayList
		// to match the return type.
		Map<String, ArrayList<String>> columns = new LinkedHashMap<>();
		IEptEnginePlrOperations.plrColumns().forEach((sheet, names) -> columns.put(sheet, new ArrayList<>(names)));
		return columns;
	}

	@Override
	public FileSystemResource generateCplrAsCsv(long reportId, long designId, String demand, String transparentLink,
			String failure, String direction) throws IOException, WspMessageI18nException {
		// The spec is fetched first, so an unknown report id fails before any export is made.
		WspCustomPlr spec = getCustomPlrSpecById(reportId);
		List<Map<String, String>> rows = designRows(designId, demand, transparentLink, failure, direction);
		// The CSV has one header made from all sheets' columns, with duplicates dropped and first
		// positions kept; sheets [a, b] and [b, c] give a, b, c.
		List<String> columns = spec.getSheets().stream().flatMap(s -> s.getColumns().stream()).distinct().toList();
		StringBuilder csv = new StringBuilder(String.join(",", columns)).append('\n');
		rows.forEach(r -> csv.append(columns.stream().map(r::get).collect(Collectors.joining(","))).append('\n'));
		// The name looks like <spec>_<designId>_<random>.csv in the report folder; writeString
		// returns the path it wrote.
		return new FileSystemResource(Files.writeString(newFile(spec.getFileName() + "_" + designId, ".csv"), csv));
	}

	@Override
	public FileSystemResource generateCplrAsXls(long reportId, long designId, String demand, String transparentLink,
			String failure, String direction) throws IOException, WspMessageI18nException {
		WspCustomPlr spec = getCustomPlrSpecById(reportId);
		return xlsx(spec.getFileName() + "_" + designId, spec.getSheets(),
				designRows(designId, demand, transparentLink, failure, direction));
	}

	@Override
	public Map<String, DemandPLRData> getViewerFormData(long designId, Long reportId, List<Long> trailIds)
			throws WspMessageI18nException {
		// Without a spec the file prefix is PLR, for example PLR_42.
		String name = reportId == null ? "PLR" : getCustomPlrSpecById(reportId).getFileName();
		// This export is not deleted: formData stores its path in each demand's data for later
		// viewer calls.
		return formData(exportPlr(designId, name + "_" + designId, trailIds));
	}

	@Override
	public Map<String, DemandPLRData> populateViewerFormDataFromCsv(long designId, MultipartFile file)
			throws WspMessageI18nException {
		// Called only to resolve the design's engine services for the session; a failure there
		// stops the upload before any file is created.
		getEptEngineServicesForService(userSessionService.getUserSession(), designId);
		Path path = newFile("PLR_upload_" + designId, ".csv");
		try {
			file.transferTo(path);
			return formData(path);
		} catch (IOException | WspMessageI18nException e) {
			// The partial upload is removed on any failure; i18n errors pass on as they are, and
			// I/O errors are reported with the uploaded file's original name.
			path.toFile().delete();
			throw e instanceof WspMessageI18nException i18n ? i18n : error(BAD_FILE, file.getOriginalFilename(), e.getMessage());
		}
	}

	@Override
	public Map<String, DemandPLRData> getViewerFormDataFromFilePath(long designId, String filePath)
			throws WspMessageI18nException {
		getEptEngineServicesForService(userSessionService.getUserSession(), designId);
		// A path outside the report folder is refused before it is read.
		return formData(checked(filePath));
	}

	@Override
	public List<Map<String, String>> getViewerResponseData(String plrFilePath, String demand, String transparentLink,
			String failure, String direction) throws WspMessageI18nException {
		// read refuses a path that is not a regular file or whose header lacks a PLR key column.
		return filter(read(checked(plrFilePath)), demand, transparentLink, failure, direction);
	}

	@Override
	public List<CustomPlrDiagramResponseDto> getViewerDiagramResponseData(String plrFilePath, String demand,
			String transparentLink, String failure, String direction) throws WspMessageI18nException {
		// node, power and osnr come from the row's columns of those names; a missing or
		// non-numeric value gives a null number, because number catches the failure.
		return getViewerResponseData(plrFilePath, demand, transparentLink, failure, direction).stream()
				.map(r -> new CustomPlrDiagramResponseDto(r.get("node"), number(r.get("power")), number(r.get("osnr"))))
				.toList();
	}

	@Override
	public FileSystemResource generateCplrAsXlsFromViewer(long designId, List<CustomPlrReportSheets> sheets,
			String plrFilePath, String demand, String transparentLink, String failure, String direction)
			throws IOException, WspMessageI18nException {
		// These sheets come straight from the request and never pass through save, so they are
		// checked here.
		checkSheets(sheets);
		return xlsx("CPLR_" + designId, sheets,
				getViewerResponseData(plrFilePath, demand, transparentLink, failure, direction));
	}

	@Override
	public FileSystemResource downloadPlrFromViewer(String filePath) throws WspMessageI18nException {
		// A refused or missing path fails here, so only regular files under the report folder are
		// returned.
		Path path = checked(filePath);
		if (!Files.isRegularFile(path)) {
			throw error(NOT_FOUND, path.getFileName().toString());
		}
		return new FileSystemResource(path);
	}

	@Override
	public List<String> getFilteredDemandData(WspUserSession session, long designId, String demandName)
			throws WspMessageI18nException {
		// A null name becomes the empty string, which every name contains; both sides are
		// lowercased with Locale.ROOT, so the match does not depend on the server's locale.
		String part = demandName == null ? "" : demandName.toLowerCase(Locale.ROOT);
		return getEptEngineServicesForService(session, designId).getPlrOperations().trails().keySet().stream()
				.filter(name -> name.toLowerCase(Locale.ROOT).contains(part)).toList();
	}

	@Override
	public Map<String, Boolean> getAllTrailsList(long designId) throws WspMessageI18nException {
		return getEptEngineServicesForService(userSessionService.getUserSession(), designId).getPlrOperations().trails();
	}

	/** The design's PLR written by the engine to a new file of the report folder, for the trails (null: all). */
	private Path exportPlr(long designId, String name, List<Long> trailIds) throws WspMessageI18nException {
		IEptEnginePlrOperations plr = getEptEngineServicesForService(userSessionService.getUserSession(), designId)
				.getPlrOperations();
		// The file is created before the engine writes to it, so the name is reserved in the
		// folder.
		Path file = newFile(name, ".csv");
		EptReportResponse response = plr.writePlr(file.toString(), trailIds);
		if (response.isErrorResponse()) {
			// The empty or partial file is removed before the engine's message is rethrown.
			file.toFile().delete();
			throw new WspMessageI18nException(response.getErrorMsg());
		}
		return file;
	}

	/** The design's PLR rows that match the filters. */
	private List<Map<String, String>> designRows(long designId, String... filters)
			throws IOException, WspMessageI18nException {
		// A null trail list exports every trail; finally deletes the export whether parsing
		// succeeds or throws.
		Path file = exportPlr(designId, "PLR_" + designId, null);
		try {
			return filter(read(file), filters);
		} finally {
			Files.deleteIfExists(file);
		}
	}

	/** A new file in the report folder whose name starts with the given one (made safe). */
	private Path newFile(String name, String suffix) throws WspMessageI18nException {
		try {
			// Every character other than letters, digits, underscore, dot and hyphen becomes an
			// underscore, and createTempFile adds a unique part; "My spec/1_42" gives
			// My_spec_1_42_<random>.csv.
			return Files.createTempFile(reportFolder, name.replaceAll("[^\\w.-]", "_") + "_", suffix);
		} catch (IOException e) {
			throw error("err.customPlr.export.internalError", e.getMessage());
		}
	}

	/** The path made absolute, when it lies in the report folder (links followed); otherwise refused. */
	private Path checked(String file) throws WspMessageI18nException {
		try {
			// Normalizing removes ".." before the prefix test, so "<folder>/../x" ends outside the
			// folder and is refused.
			Path path = Path.of(file).toAbsolutePath().normalize();
			if (path.startsWith(reportFolder)
					&& (!Files.exists(path) || path.toRealPath().startsWith(reportFolder.toRealPath()))) {
				return path;
			}
		} catch (IOException | InvalidPathException e) {
			// refused below
		}
		throw error("err.customPlr.path.forbidden", file);
	}

	/** The rows of a PLR CSV file (header, then rows) as column-to-value maps. */
	private static List<Map<String, String>> read(Path file) throws WspMessageI18nException {
		String name = file.getFileName().toString();
		if (!Files.isRegularFile(file)) {
			throw error(NOT_FOUND, name);
		}
		List<String[]> lines;
		try (Stream<String> text = Files.lines(file)) {
			// Blank lines are dropped, a byte-order mark is removed, and the -1 limit keeps
			// trailing empty fields, so "a,b," gives three fields.
			lines = text.filter(l -> !l.isBlank()).map(l -> l.replace("\uFEFF", "").split(",", -1)).toList();
		} catch (IOException | UncheckedIOException e) {
			throw error(BAD_FILE, name, e.getMessage());
		}
		List<String> header = lines.isEmpty() ? List.of() : Arrays.stream(lines.get(0)).map(String::trim).toList();
		if (!header.containsAll(PLR_KEYS)) {
			throw error(BAD_FILE, name, "its header lacks one of " + PLR_KEYS);
		}
		List<Map<String, String>> rows = new ArrayList<>();
		// The first line is the header; rows shorter than it are padded with empty values, and
		// extra fields are ignored.
		for (String[] line : lines.subList(1, lines.size())) {
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < header.size(); i++) {
				row.put(header.get(i), i < line.length ? line[i].trim() : "");
			}
			rows.add(row);
		}
		return rows;
	}

	/** The rows whose demand, transparent link, failure and direction equal the given ones (null: any). */
	private static List<Map<String, String>> filter(List<Map<String, String>> rows, String... filters) {
		// Filters are matched by position: filters[i] is compared, exactly and with case, to the
		// column PLR_KEYS.get(i), so callers must pass demand, transparent link, failure and
		// direction in PLR_KEYS order.
		return rows.stream().filter(r -> IntStream.range(0, filters.length)
				.allMatch(i -> filters[i] == null || filters[i].equals(r.get(PLR_KEYS.get(i))))).toList();
	}

	/** Per demand of the file: its transparent links, failures and directions. */
	private static Map<String, DemandPLRData> formData(Path file) throws WspMessageI18nException {
		Map<String, DemandPLRData> form = new LinkedHashMap<>();
		for (Map<String, String> row : read(file)) {
			// Rows are grouped by their demand column; each group gets the file's path and the
			// values of the row's other key columns.
			DemandPLRData data = form.computeIfAbsent(row.get("demand"), d -> new DemandPLRData());
			data.setPlrFilePath(file.toString());
			data.getTransparentLinks().add(row.get("transparentLink"));
			data.getFailures().add(row.get("failure"));
			data.getDirections().add(row.get("direction"));
		}
		return form;
	}

	/** One sheet per spec sheet: its columns, then the rows. */
	private FileSystemResource xlsx(String name, List<CustomPlrReportSheets> sheets, List<Map<String, String>> rows)
			throws IOException, WspMessageI18nException {
		Path file = newFile(name, ".xlsx");
		// Try-with-resources closes the workbook and the stream; the workbook is written before
		// they close.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			for (CustomPlrReportSheets spec : sheets) {
				Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(spec.getSheetName()));
				// Each sheet has its column names in row 0, and data row r goes to row r + 1; a
				// column missing from a row is written as an empty cell.
				write(sheet.createRow(0), spec.getColumns());
				for (int r = 0; r < rows.size(); r++) {
					Map<String, String> row = rows.get(r);
					write(sheet.createRow(r + 1), spec.getColumns().stream().map(c -> row.getOrDefault(c, "")).toList());
				}
			}
			workbook.write(out);
		}
		return new FileSystemResource(file);
	}

	/**
	 * Values that parse as numbers become numeric cells, so "-3.5" is a number and "N/A" stays
	 * text; Double.valueOf also accepts NaN and Infinity.
	 */
	private static void write(Row row, List<String> values) {
		for (int c = 0; c < values.size(); c++) {
			Cell cell = row.createCell(c);
			Double number = number(values.get(c));
			if (number != null) {
				cell.setCellValue(number);
			} else {
				cell.setCellValue(values.get(c));
			}
		}
	}

	/**
	 * A null value throws NullPointerException and text throws NumberFormatException; both are
	 * caught here and give null.
	 */
	private static Double number(String value) {
		try {
			return Double.valueOf(value);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The key selects the message, and the params fill its placeholders in order.
	 */
	private static WspMessageI18nException error(String key, String... params) {
		return new WspMessageI18nException(WspMessageI18nDesignMgrFormatter.messageWithParams(key, params));
	}
}
