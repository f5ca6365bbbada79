package com.nokia.wsp.datamodel;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** BOM/BOQ settings of a design: spare cards added per part number, in percent of the counted cards (rounded up). */
@Entity
@Table(name = "wsp_bom_report_settings")
public class BOMReportSettings {
	@Id
	private Long designId;

	private int sparePercentage;

	public Long getDesignId() {
		return designId;
	}

	public void setDesignId(Long designId) {
		this.designId = designId;
	}

	public int getSparePercentage() {
		return sparePercentage;
	}

	public void setSparePercentage(int sparePercentage) {
		this.sparePercentage = sparePercentage;
	}
}
