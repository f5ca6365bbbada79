package com.nokia.ngpt.app.model.dto;

import java.util.Map;

/**
 * Input of an engine action that writes a report: the folder, the report's name and its parameters.
 */
public class CommonSyncActionRequestData {
	private final String outputDirectory;
	private final String reportName;
	private final Map<String, String> params;

	public CommonSyncActionRequestData(String outputDirectory, String reportName, Map<String, String> params) {
		this.outputDirectory = outputDirectory;
		this.reportName = reportName;
		this.params = params;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public String getReportName() {
		return reportName;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
