/*
 * RuntimeException subtype with a single message constructor and no cause.
 */
package com.nokia.ngpt.app.exception;

public class InvalidParameterException extends RuntimeException {

	public InvalidParameterException(String message) {
		super(message);
	}
}
