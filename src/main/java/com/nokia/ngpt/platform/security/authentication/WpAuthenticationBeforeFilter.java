/*
 * Prunes a user's stored failed sign-in attempts when a sign-in request arrives, before later
 * filters read those records. It acts only on a POST to /signin that carries a username parameter,
 * and every request then continues down the chain. The static path and isLogin helpers are shared:
 * WpDelayLoginFilter and WpResetPasswordFilter use them to classify requests the same way.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Before a login is processed, drops the user's failed attempts older than the check period.
 */
@Component
public class WpAuthenticationBeforeFilter extends OncePerRequestFilter {

	private final UserService userService;

	public WpAuthenticationBeforeFilter(UserService userService) {
		this.userService = userService;
	}

	/** @return the request path within the application */
	static String path(HttpServletRequest request) {
		// Strips the context path from the raw URI. For example, context "/app" and URI
		// "/app/signin" give "/signin". The query string is never part of the result.
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	static boolean isLogin(HttpServletRequest request) {
		// The match is exact, so "/signin/" or a GET to /signin does not count as a sign-in.
		return "POST".equals(request.getMethod()) && "/signin".equals(path(request));
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String username = request.getParameter("username");
		// Without a username there is no user to prune, so the service is not called.
		if (isLogin(request) && username != null) {
			userService.removeOldFailedLoginAttempts(username);
		}
		chain.doFilter(request, response);
	}
}
