package com.nokia.ngpt.platform.util.message;

/**
 * Checked exception carrying an i18n message; {@link #getMessage()} is the message text.
 */
public class WspMessageI18nException extends Exception {

	private final WspMessageI18n i18n;

	public WspMessageI18nException(WspMessageI18n i18n) {
		super(i18n.getMessage());
		this.i18n = i18n;
	}

	public WspMessageI18n getI18n() {
		return i18n;
	}
}
