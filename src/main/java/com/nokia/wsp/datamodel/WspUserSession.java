package com.nokia.wsp.datamodel;

import java.io.Serializable;

/**
 * The acting user and the id of the HTTP session.
 */
public class WspUserSession implements Serializable {
	private final String userName;
	private final String sessionId;

	public WspUserSession(String userName, String sessionId) {
		this.userName = userName;
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}
}
