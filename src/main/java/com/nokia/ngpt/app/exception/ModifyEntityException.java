/*
 * Unchecked exception whose only content is a caller-supplied message.
 */
package com.nokia.ngpt.app.exception;

public class ModifyEntityException extends RuntimeException {

	public ModifyEntityException(String message) {
		super(message);
	}
}
