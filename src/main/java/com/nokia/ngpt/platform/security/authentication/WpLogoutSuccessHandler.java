/*
 * Ends a logout with a plain 200 and no redirect.
 */
package com.nokia.ngpt.platform.security.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Answers 200 after logout, without a redirect.
 */
@Component
public class WpLogoutSuccessHandler implements LogoutSuccessHandler {

	@Override
	public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) {
		// Nothing else is written here; the logout filter does the sign-out work before it calls
		// this handler.
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
