/*
 * Unchecked exception with one constructor that takes just a message.
 */
package com.nokia.ngpt.app.exception;

public class UnsupportedRequestException extends RuntimeException {

	public UnsupportedRequestException(String message) {
		super(message);
	}
}
