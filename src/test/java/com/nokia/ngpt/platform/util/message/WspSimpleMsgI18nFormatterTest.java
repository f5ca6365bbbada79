/*
 * Checks that the message formatter takes the HTTP status from the last dot-separated segment of a
 * message key and fills named or positional parameters into the text. Text that is not a key, and
 * ordinary exceptions, fall back to internal server error with the raw text.
 */
package com.nokia.ngpt.platform.util.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class WspSimpleMsgI18nFormatterTest {

	static void assertMessage(HttpStatus status, String text, WspMessageI18n i18n) {
		assertEquals(status, i18n.getHttpStatus());
		assertEquals(text, i18n.getMessage());
	}

	@Test
	void statusComesFromTheKeysLastSegment() {
		// The status segment is matched without regard to case: notfound and notFound both give
		// 404, conflict gives 409 and internalError gives 500.
		assertMessage(HttpStatus.BAD_REQUEST, "Report generation failed: no demands",
				WspSimpleMsgI18nFormatter.create("err.reportGeneration.badRequest", Map.of("message", "no demands")));
		assertMessage(HttpStatus.NOT_FOUND, "Report file download failed: a.xlsx",
				WspSimpleMsgI18nFormatter.create("err.reportfiledownload.notfound", Map.of("message", "a.xlsx")));
		assertEquals(HttpStatus.CONFLICT, WspSimpleMsgI18nFormatter.create("err.comFailure.conflict").getHttpStatus());
		assertMessage(HttpStatus.INTERNAL_SERVER_ERROR, "Database operation failed: boom",
				WspSimpleMsgI18nFormatter.create("err.sqlFailure_1.internalError", Map.of("error", "boom")));
	}

	@Test
	void positionalParamsTextsAndExceptions() {
		assertMessage(HttpStatus.NOT_FOUND, "File not found: plan.xlsx",
				WspMessageI18nDesignMgrFormatter.messageWithParams("err.file_notFound.notFound", "plan.xlsx"));
		assertMessage(HttpStatus.INTERNAL_SERVER_ERROR, "not a key at all", WspSimpleMsgI18nFormatter.create("not a key at all"));
		WspMessageI18n i18n = WspSimpleMsgI18nFormatter.create("err.comFailure_2.notFound");
		// Formatting an exception that wraps a message returns that same instance, and the
		// exception's own message is the formatted text.
		assertSame(i18n, WspSimpleMsgI18nFormatter.create(new WspMessageI18nException(i18n)));
		assertEquals(i18n.getMessage(), new WspMessageI18nException(i18n).getMessage());
		assertMessage(HttpStatus.INTERNAL_SERVER_ERROR, "boom", WspSimpleMsgI18nFormatter.create(new IllegalStateException("boom")));
	}
}
