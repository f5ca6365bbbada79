/*
 * Plain unchecked exception holding only the message it is given.
 */
package com.nokia.ngpt.app.exception;

public class GenericInternalException extends RuntimeException {

	public GenericInternalException(String message) {
		super(message);
	}
}
