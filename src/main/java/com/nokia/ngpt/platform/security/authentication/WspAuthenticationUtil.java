package com.nokia.ngpt.platform.security.authentication;

import org.springframework.stereotype.Component;

/**
 * Who is calling, with the name scheduled tasks act under.
 */
@Component
public class WspAuthenticationUtil extends AuthenticationUtil {

	public String getSchedulerUserName() {
		return "scheduler";
	}
}
