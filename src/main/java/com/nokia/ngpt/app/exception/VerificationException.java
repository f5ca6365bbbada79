/*
 * RuntimeException subtype; the message is its only content, with no cause.
 */
package com.nokia.ngpt.app.exception;

public class VerificationException extends RuntimeException {

	public VerificationException(String message) {
		super(message);
	}
}
