package com.nokia.wsp.controller.requestdata.report;

import java.util.List;

/** A custom PLR spec as sent by the client: its file name and sheets. */
public class CustomPlrRequestData {
	private String fileName;
	private List<CustomPlrReportSheets> sheets;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<CustomPlrReportSheets> getSheets() {
		return sheets;
	}

	public void setSheets(List<CustomPlrReportSheets> sheets) {
		this.sheets = sheets;
	}
}
