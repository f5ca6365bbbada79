/*
 * Base for controllers that work on designs. It keeps an IUserSessionService and gives subclasses
 * the current user's session through it.
 */
package com.nokia.wsp.controller;

import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.wsp.datamodel.WspUserSession;
import com.nokia.wsp.remoting.ept.EptDesignInterfaceFactory;
import com.nokia.wsp.service.IUserSessionService;

/**
 * Base of the controllers that work on designs.
 */
public class BaseController {
	private final IUserSessionService userSessionService;

	public BaseController(IUserSessionService userSessionService, EptDesignInterfaceFactory eptDesignInterfaceFactory) {
		this.userSessionService = userSessionService;
	}

	/**
	 * Delegates to the session service. A failure to get the session reaches the caller as the
	 * checked WspMessageI18nException.
	 */
	public WspUserSession getUserSession() throws WspMessageI18nException {
		return userSessionService.getUserSession();
	}
}
