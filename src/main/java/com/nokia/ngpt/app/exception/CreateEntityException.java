/*
 * Unchecked exception with a message only; it keeps no cause.
 */
package com.nokia.ngpt.app.exception;

public class CreateEntityException extends RuntimeException {

	public CreateEntityException(String message) {
		super(message);
	}
}
