/*
 * Request for a delta BOM/BOQ between one base design and a list of target designs. It reuses
 * DeltaType and Format from the single-target DeltaBOMRequestData, with the defaults DIFFERENTIAL
 * and EXCEL. The converting constructor lifts a single-target request into this form.
 */
package com.nokia.wsp.controller.requestdata.report;

import java.util.List;

import com.nokia.wsp.controller.requestdata.report.DeltaBOMRequestData.DeltaType;
import com.nokia.wsp.controller.requestdata.report.DeltaBOMRequestData.Format;

/** Delta BOM/BOQ between a base design and one or more target designs. */
public class DeltaBomRequestDataV2 {
	public long baseDesignId;
	public List<Long> targetDesignIds;
	public DeltaType deltaType = DeltaType.DIFFERENTIAL;
	public Format format = Format.EXCEL;

	/**
	 * Leaves the field defaults in place for field-by-field binding.
	 */
	public DeltaBomRequestDataV2() {
	}

	public DeltaBomRequestDataV2(DeltaBOMRequestData v1) {
		baseDesignId = v1.baseDesignId;
		// The single target is wrapped in an immutable List.of, so targetDesignIds cannot be added
		// to afterwards. The delta type and format are copied as they are.
		targetDesignIds = List.of(v1.targetDesignId);
		deltaType = v1.deltaType;
		format = v1.format;
	}

	@Override
	public String toString() {
		return "DeltaBomRequestDataV2[base=" + baseDesignId + ", targets=" + targetDesignIds + ", " + deltaType + ", " + format + "]";
	}
}
