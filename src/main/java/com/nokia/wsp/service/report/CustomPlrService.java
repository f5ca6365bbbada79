package com.nokia.wsp.service.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.multipart.MultipartFile;

import com.lucent.ept.plr.DemandPLRData;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.controller.requestdata.report.CustomPlrReportSheets;
import com.nokia.wsp.controller.requestdata.report.CustomPlrRequestData;
import com.nokia.wsp.datamodel.WspCustomPlr;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.datamodel.dto.CustomPlrDiagramResponseDto;

/**
 * Custom PLR specs (saved column choices per sheet), their reports on a design's PLR table, and the PLR viewer. PLR
 * files are read and written only under ngpt.output.report. Null filters match every row.
 */
public interface CustomPlrService {
	WspCustomPlr createCustomPlrSpec(CustomPlrRequestData data) throws WspMessageI18nException;

	List<WspCustomPlr> getCustomPlrSpecList();

	/** Deletes the spec; gives the remaining ones. */
	List<WspCustomPlr> deleteCustomPlrSpec(String fileName) throws WspMessageI18nException;

	List<WspCustomPlr> deleteCustomPlrSpecById(long id) throws WspMessageI18nException;

	WspCustomPlr getCustomPlrSpec(String fileName) throws WspMessageI18nException;

	WspCustomPlr getCustomPlrSpecById(long id) throws WspMessageI18nException;

	WspCustomPlr editCustomPlrSpec(long customPlrId, CustomPlrRequestData data) throws WspMessageI18nException;

	/** The PLR columns grouped by sheet. */
	Map<String, ArrayList<String>> getCustomPlrColumnList();

	/** The design's PLR rows matching the filters, in the spec's columns (all sheets), as CSV. */
	FileSystemResource generateCplrAsCsv(long reportId, long designId, String demand, String transparentLink,
			String failure, String direction) throws IOException, WspMessageI18nException;

	/** As {@link #generateCplrAsCsv}, one sheet per spec sheet, as XLSX. */
	FileSystemResource generateCplrAsXls(long reportId, long designId, String demand, String transparentLink,
			String failure, String direction) throws IOException, WspMessageI18nException;

	/** Writes the design's PLR rows of the trails (null: all) to a file; its choices per demand. */
	Map<String, DemandPLRData> getViewerFormData(long designId, Long reportId, List<Long> trailIds)
			throws WspMessageI18nException;

	Map<String, DemandPLRData> populateViewerFormDataFromCsv(long designId, MultipartFile file)
			throws WspMessageI18nException;

	Map<String, DemandPLRData> getViewerFormDataFromFilePath(long designId, String filePath)
			throws WspMessageI18nException;

	List<Map<String, String>> getViewerResponseData(String plrFilePath, String demand, String transparentLink,
			String failure, String direction) throws WspMessageI18nException;

	/** The matching rows as points along the path. */
	List<CustomPlrDiagramResponseDto> getViewerDiagramResponseData(String plrFilePath, String demand,
			String transparentLink, String failure, String direction) throws WspMessageI18nException;

	FileSystemResource generateCplrAsXlsFromViewer(long designId, List<CustomPlrReportSheets> sheets,
			String plrFilePath, String demand, String transparentLink, String failure, String direction)
			throws IOException, WspMessageI18nException;

	FileSystemResource downloadPlrFromViewer(String filePath) throws WspMessageI18nException;

	/** The design's demand names containing demandName, ignoring case (null: all). */
	List<String> getFilteredDemandData(WspUserSession session, long designId, String demandName)
			throws WspMessageI18nException;

	/** Demand name to whether the design's PLR table holds rows for it. */
	Map<String, Boolean> getAllTrailsList(long designId) throws WspMessageI18nException;
}
