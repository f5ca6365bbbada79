/*
 * A JPA entity whose id starts as ID and has no setter, so every new instance targets the same
 * row, and saving one overwrites the stored preference.
 */
package com.nokia.ngpt.app.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The global preference of this instance: one record, always with id {@link #ID}.
 */
@Entity
@Table(name = "wsp_global_preference")
public class GlobalPreference {

	public static final long ID = 1L;

	/**
	 * No generated value: the id always comes from the initialiser.
	 */
	@Id
	private Long id = ID;
	private String language;
	private String lengthUnit;
	private String currency;

	public Long getId() {
		return id;
	}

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
