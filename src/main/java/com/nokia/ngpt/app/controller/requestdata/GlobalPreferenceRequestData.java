/*
 * The three properties share names and types with GlobalPreference, so BeanUtils.copyProperties in
 * the preference service copies them by name; renaming one here stops it from being copied, with
 * no error.
 */
package com.nokia.ngpt.app.controller.requestdata;

/**
 * Body of a global preference creation; the fields of GlobalPreference.
 */
public class GlobalPreferenceRequestData {

	private String language;
	private String lengthUnit;
	private String currency;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLengthUnit() {
		return lengthUnit;
	}

	public void setLengthUnit(String lengthUnit) {
		this.lengthUnit = lengthUnit;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
