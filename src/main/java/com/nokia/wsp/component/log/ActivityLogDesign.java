/*
 * Writes design report outcomes as single SLF4J log lines: success at info, failure at warn with
 * the error's message text. Nothing is stored.
 */
package com.nokia.wsp.component.log;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.nokia.ngpt.platform.util.message.WspMessageI18n;

/**
 * Activity log of design operations.
 */
@Component
public class ActivityLogDesign {
	private static final Logger LOG = LoggerFactory.getLogger(ActivityLogDesign.class);

	public void generatingReports(String type, String reportName, String designName, long designId, Date time) {
		LOG.info("{} {} generated for design {} ({}) at {}", type, reportName, designName, designId, time);
	}

	public void generatingReportsFailure(String type, String reportName, String designName, long designId,
			WspMessageI18n error, Date time) {
		// The time is logged before the error text, while the parameters list the error first. A
		// null error throws NullPointerException.
		LOG.warn("{} {} failed for design {} ({}) at {}: {}", type, reportName, designName, designId, time,
				error.getMessage());
	}
}
