package com.nokia.ngpt.platform.security;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Supplies the password encoder in use.
 */
@FunctionalInterface
public interface PasswordEncoderProvider {

	PasswordEncoder getPasswordEncoder();
}
