/*
 * Unchecked exception; the constructor passes its message to RuntimeException unchanged.
 */
package com.nokia.ngpt.app.exception;

public class EptEngineDesignServiceException extends RuntimeException {

	public EptEngineDesignServiceException(String message) {
		super(message);
	}
}
