/*
 * Each constant pairs a label for users with the report's name, which uses underscores and may
 * differ from the label; e.g. BOM shows "Bill of Materials" but is named "BOM_Report".
 */
package com.nokia.ngpt.app.controller.enums;

/**
 * Report types: the name shown to users and the report (file) name.
 */
public enum ReportTypes {
	POWER_COMMISSIONING("Power Commissioning", "Power_Commissioning"),
	GMPLS_COMMISSIONING("GMPLS Commissioning", "GMPLS_Commissioning"),
	/**
	 * Here the report name drops the space of "Power Offset" instead of replacing it.
	 */
	POWER_OFFSET_COMMISSIONING("Power Offset Commissioning", "PowerOffset_Commissioning"),
	BOM("Bill of Materials", "BOM_Report"),
	BOQ("Bill of Quantities", "BOQ_Report"),
	CLIENT_RATE_SPECIFIC("Client Rate Specific", "ClientRateSpecific_Report"),
	AVAILABLE_RESOURCE_SPECIFIC("Available Resource Specific", "AvailableResourceSpecific_Report"),
	L0_GMPLS("L0 GMPLS", "L0_GMPLS_Report"),
	L0_NRA_SCOPE("L0 NRA Scope", "L0_NRA_Scope_Report"),
	L0_NRA_SEQUENCE("L0 NRA Sequence", "L0_NRA_Sequence_Report");

	private final String displayName;
	private final String reportName;

	ReportTypes(String displayName, String reportName) {
		this.displayName = displayName;
		this.reportName = reportName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getReportName() {
		return reportName;
	}
}
