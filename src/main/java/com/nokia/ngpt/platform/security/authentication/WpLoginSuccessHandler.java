/*
 * Finishes a successful sign-in by updating the stored user. It records the time and client
 * address, and resets the failure records, the count and the delay, so the delay filter and the
 * lock counter start fresh.
 */
package com.nokia.ngpt.platform.security.authentication;

import com.nokia.ngpt.platform.security.repository.UserRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Records the login time and address, clears failed attempts and delay, answers 200.
 */
@Component
public class WpLoginSuccessHandler implements AuthenticationSuccessHandler {

	private final UserRepository userRepository;

	public WpLoginSuccessHandler(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) {
		// A name with no stored user skips the update but still gets 200.
		userRepository.findById(authentication.getName()).ifPresent(user -> {
			user.setLastLoginTime(new Date());
			user.setLastLoginAddress(request.getRemoteAddr());
			// Together with orphanRemoval on User.failedAttempts, clearing the set deletes the
			// failure rows when the user is saved.
			user.getFailedAttempts().clear();
			user.setFailedLoginAttempts(0);
			user.setDelayPeriod(0);
			userRepository.save(user);
		});
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
