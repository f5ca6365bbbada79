/*
 * Writes commissioning outcomes as single SLF4J log lines: success at info, failure at warn with
 * the error's message text. Nothing is stored.
 */
package com.nokia.wsp.component.log;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.nokia.ngpt.platform.util.message.WspMessageI18n;

/**
 * Activity log of commissioning.
 */
@Component
public class ActivityLogCommissioning {
	private static final Logger LOG = LoggerFactory.getLogger(ActivityLogCommissioning.class);

	public void generateCommissioning(String nfmtRelease, String fileName, long designId, Date startTime) {
		// The placeholders take the file name first and the release second, the reverse of the
		// parameter order.
		LOG.info("Commissioning file {} for release {} of design {} generated (started {})", fileName, nfmtRelease,
				designId, startTime);
	}

	public void generateCommissioningFailure(String nfmtRelease, String fileName, long designId, Date startTime,
			WspMessageI18n error) {
		// error is dereferenced directly, so a null error throws NullPointerException.
		LOG.warn("Commissioning file {} for release {} of design {} failed (started {}): {}", fileName, nfmtRelease,
				designId, startTime, error.getMessage());
	}
}
