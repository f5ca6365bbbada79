/*
 * Answers any unauthenticated or refused call with a bare 401 error. The Basic filter receives
 * this entry point through its constructor.
 */
package com.nokia.ngpt.platform.security.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Answers 401 to unauthenticated calls, without a redirect.
 */
@Component
public class WpAuthenticationEntryPoint implements AuthenticationEntryPoint {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException {
		// The exception's message is not passed to the client, so every refusal carries the same
		// text.
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
	}
}
