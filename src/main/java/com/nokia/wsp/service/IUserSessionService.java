package com.nokia.wsp.service;

import com.nokia.wsp.datamodel.WspUserSession;

/**
 * The user and HTTP session of the current request.
 */
public interface IUserSessionService {
	WspUserSession getUserSession();

	String getCurrentSessionId();
}
