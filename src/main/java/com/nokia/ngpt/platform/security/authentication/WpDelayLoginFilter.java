/*
 * Throttles sign-in after failures. On the sign-in POST it loads the named user and answers 429
 * while less than the user's delay period, in seconds, has passed since the newest failed attempt.
 * Other requests, unknown users and a delay of 0 go straight on.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Refuses (429) a login that comes within the user's delay period after the last failure.
 */
@Component
public class WpDelayLoginFilter extends OncePerRequestFilter {

	private final UserService userService;

	public WpDelayLoginFilter(UserService userService) {
		this.userService = userService;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String username = request.getParameter("username");
		User user = WpAuthenticationBeforeFilter.isLogin(request) && username != null
				? userService.getLocalUser(username) : null;
		if (user != null && user.getDelayPeriod() > 0) {
			long last = user.getFailedAttempts().stream()
					.mapToLong(a -> a.getFailedLoginTime().getTime()).max().orElse(0);
			// For example, with the last failure at t ms and a delay of 30, requests are refused
			// until t + 30000 ms.
			if (System.currentTimeMillis() < last + user.getDelayPeriod() * 1000L) {
				response.sendError(429, "Login delayed after a failed attempt, try again later");
				return;
			}
		}
		chain.doFilter(request, response);
	}
}
