package com.nokia.wsp.controller.requestdata.report;

/** A generated wizard report file, by its path relative to the report folder. */
public class WizardReportViewReportRequestData {
	private String relativeFilePath;

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}
}
