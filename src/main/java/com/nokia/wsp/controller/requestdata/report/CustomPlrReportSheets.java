package com.nokia.wsp.controller.requestdata.report;

import java.util.List;

/** One sheet of a custom PLR report: its name and the PLR columns it shows, in order. */
public class CustomPlrReportSheets {
	private String sheetName;
	private List<String> columns;

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
}
