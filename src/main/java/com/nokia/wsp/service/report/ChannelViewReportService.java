/*
 * Checks a channel view request, has the design's engine report operations write the file under
 * the configured report folder, and returns that file as a resource. The inherited base service
 * resolves the engine services from the session and the design id. An engine error response
 * becomes an i18n exception; a response without a file gives null.
 */
package com.nokia.wsp.service.report;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;

import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.EptBaseRestControllerService;

/** Channel view report of a design: the hops of one OCH, or the channels over one or more OMS. */
@Service
public class ChannelViewReportService extends EptBaseRestControllerService {
	/**
	 * Root folder for every report file this service asks the engine to write.
	 */
	@Value("${ngpt.output.report}")
	private String outputReportFolder;

	public ChannelViewReportService(EptDesignInterfaceFactory eptDesignInterfaceFactory) {
		super(eptDesignInterfaceFactory);
	}

	/** Writes the report as .xlsx (or .csv) under ngpt.output.report/&lt;designId&gt;; OCH takes one entity, OMS one or more. */
	public FileSystemResource exportExcelReport(WspUserSession session, long designId, Long[] entityList, boolean showRestorations,
			String layerType, boolean csv) throws WspMessageI18nException {
		// && binds tighter than ||, so an empty list is refused for any layer, and OCH, matched
		// ignoring case, is refused with anything but one id. For example, OCH with [5, 6] fails
		// and OMS with [5, 6] passes; other layer names are only checked for being non-empty.
		if (entityList.length == 0 || "OCH".equalsIgnoreCase(layerType) && entityList.length != 1) {
			throw new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.reportRequest.badRequest",
					Map.<String, Serializable>of("message", "layer OCH takes exactly one entity, OMS one or more")));
		}
		// The target path is fixed per design and format, for example
		// <folder>/42/Channel_View.xlsx, so every request on design 42 names the same file.
		EptReportResponse response = getEptEngineServicesForService(session, designId).getReportOperations().channelView(
				Paths.get(outputReportFolder, String.valueOf(designId), "Channel_View" + (csv ? ".csv" : ".xlsx")).toString(),
				Arrays.asList(entityList), layerType, showRestorations);
		if (response.isErrorResponse()) {
			throw new WspMessageI18nException(response.getErrorMsg());
		}
		// Null when the engine reported success but gave no file path.
		return response.hasFileNameAndPath() ? new FileSystemResource(response.getFileNameAndPath()) : null;
	}
}
