/*
 * Unchecked exception that carries only a message text.
 */
package com.nokia.wsp.job.upload;

public class UploadRuntimeException extends RuntimeException {

	public UploadRuntimeException(String message) {
		super(message);
	}
}
