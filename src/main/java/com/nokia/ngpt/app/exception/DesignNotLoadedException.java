/*
 * Unchecked exception carrying just a message, with no wrapped cause.
 */
package com.nokia.ngpt.app.exception;

public class DesignNotLoadedException extends RuntimeException {

	public DesignNotLoadedException(String message) {
		super(message);
	}
}
