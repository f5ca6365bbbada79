/*
 * Runs before each handler and, when the signed-in user's account was flagged as modified,
 * rebuilds that user's authentication from the stored user. The flag is consumed here, so each
 * flag triggers one reload. A user who is gone or inactive is signed out with a 401 instead.
 * Otherwise the new context goes on the current thread and, when a session exists, into the
 * session, so later requests see the new authorities.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.service.ModifiedAuthorizationsService;
import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * On the next request of a user whose account changed, reloads the user's authorities into
 * the session, or ends the session (401) if the user is gone or inactive.
 */
@Component
public class WpAuthenticationResetInterceptor implements HandlerInterceptor {

	private final ModifiedAuthorizationsService modifiedAuthorizationsService;
	private final UserService userService;
	/**
	 * Saves under the repository's default session attribute.
	 */
	private final HttpSessionSecurityContextRepository repository = new HttpSessionSecurityContextRepository();

	public WpAuthenticationResetInterceptor(ModifiedAuthorizationsService modifiedAuthorizationsService,
			UserService userService) {
		this.modifiedAuthorizationsService = modifiedAuthorizationsService;
		this.userService = userService;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws IOException {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// A request with no authentication, or a user with no pending change, passes through
		// untouched.
		if (auth == null || !modifiedAuthorizationsService.consume(auth.getName())) {
			return true;
		}
		User user = userService.getLocalUser(auth.getName());
		if (user == null || !user.isActive()) {
			// Clearing the thread context and invalidating the session make the next request
			// anonymous.
			SecurityContextHolder.clearContext();
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "The account changed, sign in again");
			// Returning false stops the handler from running, because the 401 is already written.
			return false;
		}
		SecurityContext context = SecurityContextHolder.createEmptyContext();
		// Credentials are null because the user is already signed in. The authorities come from
		// the freshly loaded user's category and role permissions.
		context.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		SecurityContextHolder.setContext(context);
		// Using getSession(false) avoids creating a session for callers that have none.
		if (request.getSession(false) != null) {
			repository.saveContext(context, request, response);
		}
		return true;
	}
}
