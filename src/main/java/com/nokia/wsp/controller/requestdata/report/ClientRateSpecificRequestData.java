package com.nokia.wsp.controller.requestdata.report;

import java.util.List;

import com.nokia.ngpt.app.controller.enums.ReportTypes;

/** Report type and the demand filters of a client-rate-specific report. */
public class ClientRateSpecificRequestData {
	public ReportTypes reportType;
	public String clientType;
	public List<String> otList;
	public List<Long> entityIds;
}
