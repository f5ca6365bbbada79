/*
 * Each state carries a readable label; e.g. INCOMPLETE gives "Incomplete" from getValue.
 */
package com.nokia.ngpt.app.model.enums;

/**
 * Planning state of a design.
 */
public enum DesignState {
	COMPLETE_VALID("Complete and valid"), INCOMPLETE("Incomplete");

	private final String value;

	DesignState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
