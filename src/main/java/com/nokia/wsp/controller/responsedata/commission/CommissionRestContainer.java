package com.nokia.wsp.controller.responsedata.commission;

import java.util.List;
import java.util.Map;

import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.ngpt.platform.util.message.WspMessageI18n;

/**
 * Commissioning dialog data of a design, or the error that prevents commissioning.
 */
public class CommissionRestContainer {
	public String designName;
	public long designId;
	public long planId;
	public List<SystemDto> systems;
	/** System id to its first and last network element. */
	public Map<Long, String[]> fromAndToNe;
	public List<String> nfmtVersions;
	public WspMessageI18n error;

	public void configureError(WspMessageI18n error) {
		this.error = error;
	}
}
