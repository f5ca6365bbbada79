/*
 * Unchecked, so callers need no throws clause; message only, no cause.
 */
package com.nokia.ngpt.app.exception;

public class DeleteEntityException extends RuntimeException {

	public DeleteEntityException(String message) {
		super(message);
	}
}
