/*
 * Unchecked; carries a message alone and declares no extra state.
 */
package com.nokia.ngpt.app.exception;

public class ImportDesignException extends RuntimeException {

	public ImportDesignException(String message) {
		super(message);
	}
}
