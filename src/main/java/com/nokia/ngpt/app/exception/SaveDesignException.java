/*
 * Unchecked and message-only; nothing beyond RuntimeException's message is stored.
 */
package com.nokia.ngpt.app.exception;

public class SaveDesignException extends RuntimeException {

	public SaveDesignException(String message) {
		super(message);
	}
}
