package com.nokia.ngpt.app.model.enums;

/**
 * What a design is doing: ready, open read-only, or busy with a long operation.
 */
public enum OperationalState {
	Ready, READONLY, BUSY
}
