package com.nokia.ngpt.platform.security.authentication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Who is calling.
 */
public class AuthenticationUtil {

	/** @return the authenticated user's name, or "" */
	public String getUserName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication == null || authentication.getName() == null ? "" : authentication.getName();
	}

	/** @return whether the current thread serves no web request (a scheduled task) */
	public boolean isContextScheduler() {
		return RequestContextHolder.getRequestAttributes() == null;
	}
}
