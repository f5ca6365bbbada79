package com.nokia.wsp.service;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.nokia.wsp.datamodel.WspUserSession;

/**
 * Reads the user from the security context and the session id from the current request (null outside a request).
 */
@Service
public class UserSessionServiceImpl implements IUserSessionService {

	@Override
	public WspUserSession getUserSession() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		return new WspUserSession(auth == null ? null : auth.getName(), getCurrentSessionId());
	}

	@Override
	public String getCurrentSessionId() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getSessionId();
	}
}
