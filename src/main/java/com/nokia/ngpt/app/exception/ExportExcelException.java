/*
 * Unchecked, message-only exception; no cause or extra fields are kept.
 */
package com.nokia.ngpt.app.exception;

public class ExportExcelException extends RuntimeException {

	public ExportExcelException(String message) {
		super(message);
	}
}
