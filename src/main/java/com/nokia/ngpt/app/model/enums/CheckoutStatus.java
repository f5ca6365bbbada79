package com.nokia.ngpt.app.model.enums;

/**
 * Whether a design is checked out (NA: not checked out).
 */
public enum CheckoutStatus {
	NA, CHECKED_OUT
}
