// Stand-in for the planning engine: an error or warning of a response.
package com.nokia.eptengine.eptresponse;

public class EptError {
	private final EptErrorWarnType type;
	private final String message;

	public EptError(EptErrorWarnType type, String message) {
		this.type = type;
		this.message = message;
	}

	public EptErrorWarnType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
