/*
 * Before each handler runs, copies the current user's WspUserSession into the existing HTTP
 * session when the caller is authenticated and not anonymous, refreshing it on every such request.
 * It never blocks the request.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.wsp.service.IUserSessionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Keeps the signed-in user's WspUserSession in the HTTP session (attribute "WspUserSession").
 */
@Component
public class SessionAttributeInterceptor implements HandlerInterceptor {

	public static final String ATTRIBUTE = "WspUserSession";
	private final IUserSessionService userSessionService;

	public SessionAttributeInterceptor(IUserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// getSession(false) creates no session, so a request without one stores nothing.
		HttpSession session = request.getSession(false);
		// Anonymous tokens are skipped, so no user session is stored for unauthenticated visitors.
		if (session != null && auth != null && !(auth instanceof AnonymousAuthenticationToken)) {
			session.setAttribute(ATTRIBUTE, userSessionService.getUserSession());
		}
		return true;
	}
}
