package com.nokia.wsp.service.logical.commission;

import java.util.Map;

import com.nokia.eptengine.eptresponse.EptResponse;
import com.nokia.ngpt.app.controller.enums.ReportTypes;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.datamodel.WspUserSession;

/**
 * Commissioning of designs.
 */
public interface CommissioningService {
	/** Writes the commissioning report of the type; the response's content is the file path. */
	EptResponse getCommissioningReport(WspUserSession userSession, long designId, ReportTypes reportType,
			Map<String, String> reportParamMap) throws WspMessageI18nException;
}
