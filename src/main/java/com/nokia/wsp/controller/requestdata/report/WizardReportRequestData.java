package com.nokia.wsp.controller.requestdata.report;

import com.nokia.ngpt.app.controller.enums.ReportTypes;

/** Wizard report: report type, demand filters and, for L0_GMPLS, the routing end nodes. */
public class WizardReportRequestData extends ClientRateSpecificRequestData {
	public String sourceNode;
	public String destinationNode;

	public ReportTypes getReportType() {
		return reportType;
	}
}
