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
	protected final EptDesignInterfaceFactory eptDesignInterfaceFactory;

	public BaseController(IUserSessionService userSessionService, EptDesignInterfaceFactory eptDesignInterfaceFactory) {
		this.userSessionService = userSessionService;
		this.eptDesignInterfaceFactory = eptDesignInterfaceFactory;
	}

	public WspUserSession getUserSession() throws WspMessageI18nException {
		return userSessionService.getUserSession();
	}
}
