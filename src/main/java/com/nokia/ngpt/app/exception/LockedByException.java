/*
 * Unchecked; LockedByCheckAspect throws it with the design name and lock holder.
 */
package com.nokia.ngpt.app.exception;

public class LockedByException extends RuntimeException {

	public LockedByException(String message) {
		super(message);
	}
}
