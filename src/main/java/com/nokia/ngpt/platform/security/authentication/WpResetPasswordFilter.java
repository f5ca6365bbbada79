/*
 * Blocks API calls with a 403 for a locally signed-in user who is flagged to reset the password or
 * whose password has expired. All other calls continue. A request counts as an API call when its
 * path within the application starts with the configured base plus "/".
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Refuses (403) API calls of a user who must reset the password or whose password has expired.
 */
@Component
public class WpResetPasswordFilter extends OncePerRequestFilter {

	private final UserService userService;
	/**
	 * Defaults to empty, and then every path starting with "/" counts as an API path.
	 */
	private final String apiBaseUrl;

	public WpResetPasswordFilter(UserService userService, @Value("${ngpt.api-base-url:}") String apiBaseUrl) {
		this.userService = userService;
		this.apiBaseUrl = apiBaseUrl;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Principals that are not local User objects, such as those from other authentication
		// sources, are skipped.
		if (auth != null && auth.getPrincipal() instanceof User && WpAuthenticationBeforeFilter.path(request).startsWith(apiBaseUrl + "/")) {
			// The user is reloaded, so a flag set after sign-in still takes effect.
			User user = userService.getLocalUser(auth.getName());
			// resetPassword is a Boolean, so a null value counts as not set.
			if (user != null && (Boolean.TRUE.equals(user.getResetPassword()) || userService.isPasswordExpired(user))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "The password must be reset");
				return;
			}
		}
		chain.doFilter(request, response);
	}
}
