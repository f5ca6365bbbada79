/*
 * RuntimeException subtype whose only content is the given message.
 */
package com.nokia.ngpt.app.exception;

public class EntityExistsException extends RuntimeException {

	public EntityExistsException(String message) {
		super(message);
	}
}
