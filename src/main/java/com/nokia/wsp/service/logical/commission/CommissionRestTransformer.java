/*
 * Static helpers that copy loose values into the two commissioning shapes: the dialog container,
 * whose public fields are set one by one, and the file metadata record, which takes the plan's and
 * design's ids and names in place of the objects themselves. There is no state, so calls need no
 * order.
 */
package com.nokia.wsp.service.logical.commission;

import java.util.List;
import java.util.Map;

import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.wsp.controller.responsedata.commission.CommissionRestContainer;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspPlan;

/**
 * Builds the commissioning dialog data and file metadata.
 */
public final class CommissionRestTransformer {

	/**
	 * The private constructor keeps the class static-only.
	 */
	private CommissionRestTransformer() {
	}

	/**
	 * Every argument is assigned as given; the lists and the map are the caller's own instances,
	 * not copies, and null values pass through unchecked.
	 */
	public static CommissionRestContainer getCommissioningDialogData(String designName, long designId, long planId,
			List<SystemDto> systems, Map<Long, String[]> idToFromAndToNeMap, List<String> supportedNfmtVersions) {
		CommissionRestContainer container = new CommissionRestContainer();
		container.designName = designName;
		container.designId = designId;
		container.planId = planId;
		container.systems = systems;
		container.fromAndToNe = idToFromAndToNeMap;
		container.nfmtVersions = supportedNfmtVersions;
		return container;
	}

	public static CommissioningFileMetaData getCommissioningFileMetaData(String userName, WspPlan plan, WspDesign design,
			String comments, String nfmtReleaseKey, List<String> systemNames, String fullFilePath, long startTime) {
		// Plan and design must be non-null, because their id and name are read here; the record
		// then keeps only those four values.
		return new CommissioningFileMetaData(userName, plan.getId(), plan.getName(), design.getId(), design.getName(),
				comments, nfmtReleaseKey, systemNames, fullFilePath, startTime);
	}
}
