/*
 * Handles a rejected sign-in. It looks up the user named in the request, counts one more failure
 * for an active user, and locks that user once the count reaches the configured maximum. Every
 * call ends in 401, whatever the user lookup found.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * Counts a failed login of an active user, locks the user at the policy's maximum, answers 401.
 */
@Component
public class WpLoginFailureHandler implements AuthenticationFailureHandler {

	private final UserService userService;
	/**
	 * This comes from ngpt.user.failed-login-policy.max-attempts. There is no default, so startup
	 * fails if the property is missing.
	 */
	private final int maxAttempts;

	public WpLoginFailureHandler(UserService userService,
			@Value("${ngpt.user.failed-login-policy.max-attempts}") int maxAttempts) {
		this.userService = userService;
		this.maxAttempts = maxAttempts;
	}

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException {
		String username = request.getParameter("username");
		User user = username == null ? null : userService.getLocalUser(username);
		// Unknown or inactive users change nothing in storage.
		if (user != null && user.isActive()) {
			user = userService.increaseFailedLoginAttempts(user);
			// The count is read from the user the service returns, not the one loaded above. For
			// example, with a maximum of 3, a count of 3 locks the user.
			if (user.getFailedLoginAttempts() >= maxAttempts) {
				userService.lockUser(user);
			}
		}
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
	}
}
