/*
 * Unchecked; the two-argument form builds messages such as "Design '42' not found".
 */
package com.nokia.ngpt.app.exception;

public class EntityNotFoundException extends RuntimeException {

	public EntityNotFoundException(String message) {
		super(message);
	}

	public EntityNotFoundException(String entityName, String id) {
		super(entityName + " '" + id + "' not found");
	}
}
