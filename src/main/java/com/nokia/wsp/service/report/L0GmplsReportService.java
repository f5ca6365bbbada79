/*
 * Has the design's engine report operations write GMPLS and NRA reports to xlsx files whose paths
 * are built from the configured folder, the design id and the report type. The engine's response
 * is returned unchanged, errors included. The engine services come from the current user session
 * for the design.
 */
package com.nokia.wsp.service.report;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.service.intf.IEptEngineReportOperations;
import com.nokia.ngpt.app.controller.enums.ReportTypes;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.controller.requestdata.report.WizardReportRequestData;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.EptBaseRestControllerService;
import com.nokia.wsp.service.IUserSessionService;

/** L0 GMPLS and NRA reports of a design, written under ngpt.output.report/&lt;designId&gt;. */
@Service
public class L0GmplsReportService extends EptBaseRestControllerService {
	private final IUserSessionService userSessionService;

	/**
	 * Root folder shared by all report files these calls name.
	 */
	@Value("${ngpt.output.report}")
	private String outputReportFolder;

	public L0GmplsReportService(EptDesignInterfaceFactory eptDesignInterfaceFactory, IUserSessionService userSessionService) {
		super(eptDesignInterfaceFactory);
		this.userSessionService = userSessionService;
	}

	/** L0_GMPLS, L0_NRA_SCOPE (id: failed OMS) or L0_NRA_SEQUENCE (id: OMS 1..id failing in turn). */
	public EptReportResponse getL0GmplsReportByType(long designId, ReportTypes reportType, long scopeOrSequenceId)
			throws WspMessageI18nException {
		// For design 42 and L0_NRA_SCOPE the file is <folder>/42/L0_NRA_SCOPE.xlsx; the type's
		// enum name is passed to the engine as the report kind.
		return reports(designId).gmplsReport(Paths.get(outputReportFolder, String.valueOf(designId), reportType.name() + ".xlsx")
				.toString(), reportType.name(), scopeOrSequenceId);
	}

	/** Wizard L0_GMPLS report of the demands between the request's source and destination nodes. */
	public EptReportResponse getL0GmplsReportByRoutingParams(WizardReportRequestData data, long designId) throws WspMessageI18nException {
		// The wizard subfolder keeps this file apart from the by-type L0_GMPLS file of the same
		// design.
		return reports(designId).routedGmplsReport(Paths.get(outputReportFolder, String.valueOf(designId), "wizard", "L0_GMPLS.xlsx")
				.toString(), data.sourceNode, data.destinationNode, data.entityIds);
	}

	/**
	 * The session comes from the user session service, so the calling user's current session
	 * selects the engine services.
	 */
	private IEptEngineReportOperations reports(long designId) throws WspMessageI18nException {
		return getEptEngineServicesForService(userSessionService.getUserSession(), designId).getReportOperations();
	}
}
