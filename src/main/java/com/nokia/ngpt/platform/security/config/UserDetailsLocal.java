/*
 * Adapts the local user service to Spring Security's user lookup, so authentication loads users
 * through it.
 */
package com.nokia.ngpt.platform.security.config;

import com.nokia.ngpt.platform.security.service.UserService;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Loads users from the local user service.
 */
public class UserDetailsLocal implements UserDetailsService {

	private final UserService userService;

	public UserDetailsLocal(UserService userService) {
		this.userService = userService;
	}

	@Override
	public UserDetails loadUserByUsername(String username) {
		// Delegates fully; the service decides what happens for an unknown name.
		return userService.loadUserByUsername(username);
	}
}
