package com.nokia.ngpt.platform.security.authentication;

import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.stereotype.Component;

/**
 * HTTP Basic sign-in on API calls, answered by the entry point when refused.
 */
@Component
public class WpAuthenticationBasicFilter extends BasicAuthenticationFilter {

	/** The manager is a lazy proxy: it is a bean of the configuration that needs this filter. */
	public WpAuthenticationBasicFilter(@Lazy AuthenticationManager authenticationManager,
			WpAuthenticationEntryPoint entryPoint) {
		super(authenticationManager, entryPoint);
	}
}
