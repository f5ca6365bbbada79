/*
 * Makes the request's CSRF token resolve on every request, so the token repository writes it into
 * the response, then passes the request on.
 */
package com.nokia.ngpt.platform.security.authentication;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Loads the deferred CSRF token so that the XSRF-TOKEN cookie is written.
 */
@Component
public class WpAuthenticationCsrfFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// Spring Security's CSRF filter sets this attribute. It is absent where CSRF handling did
		// not run, so null is skipped.
		CsrfToken token = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
		if (token != null) {
			// The value is discarded; the call itself triggers the load.
			token.getToken();
		}
		chain.doFilter(request, response);
	}
}
