package com.nokia.wsp.controller.requestdata.report;

/** Delta BOM between a base design and one target design. */
public class DeltaBOMRequestData {
	/** INCREMENTAL keeps additions, DIFFERENTIAL every change with its sign. */
	public enum DeltaType { INCREMENTAL, DIFFERENTIAL }

	public enum Format { EXCEL, JSON }

	public long baseDesignId;
	public long targetDesignId;
	public DeltaType deltaType = DeltaType.DIFFERENTIAL;
	public Format format = Format.EXCEL;

	@Override
	public String toString() {
		return "DeltaBOMRequestData[base=" + baseDesignId + ", target=" + targetDesignId + ", " + deltaType + ", " + format + "]";
	}
}
