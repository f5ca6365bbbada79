/*
 * Runs once per request. When the configured authentication type is anything but local (ignoring
 * case) and the request has no authentication yet, it loads the user named in the Remote-User
 * header, and if that user is enabled, sets an authentication in the security context. The chain
 * always continues, so a missing, unknown or disabled user leaves the request unauthenticated.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * When sign-in is not local, authenticates the active local user that the gateway names in
 * the Remote-User header.
 */
@Component
public class ExternalAuthenticationFilter extends OncePerRequestFilter {

	static final String USER_HEADER = "Remote-User";
	private final UserService userService;
	private final boolean external;

	public ExternalAuthenticationFilter(UserService userService,
			@Value("${wsp.authentication.type:local}") String authenticationType) {
		this.userService = userService;
		// The placeholder defaults to "local"; "LOCAL" or "Local" also turn the filter off, while
		// any other value turns it on.
		this.external = !AuthenticationType.LOCAL.name().equalsIgnoreCase(authenticationType);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String username = request.getHeader(USER_HEADER);
		if (external && username != null && !username.isBlank()
				&& SecurityContextHolder.getContext().getAuthentication() == null) {
			try {
				// The header is trimmed before lookup, so " u1 " finds u1.
				UserDetails user = userService.loadUserByUsername(username.trim());
				if (user.isEnabled()) {
					// A token with null credentials and the user's authorities marks the request
					// as authenticated.
					SecurityContextHolder.getContext().setAuthentication(
							new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
				}
			} catch (UsernameNotFoundException e) {
				logger.debug("Gateway user not found: " + e.getMessage());
			}
		}
		chain.doFilter(request, response);
	}
}
