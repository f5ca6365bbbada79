/*
 * Because it extends Spring Security's UserDetailsService, an implementation also serves user
 * lookup for authentication. It adds queries for users by permission, lookups of notification
 * recipients, and bookkeeping for failed logins, lockout and password expiry. The password encoder
 * and session registry are supplied by setter, not by constructor.
 */
package com.nokia.ngpt.platform.security.service;

import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.Securable;
import com.nokia.ngpt.platform.security.model.User;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Users, their sign-in bookkeeping and who is to be notified.
 */
public interface UserService extends UserDetailsService {

	void setPasswordEncoder(PasswordEncoder passwordEncoder);

	void setSessionRegistry(SessionRegistry sessionRegistry);

	/**
	 * One overload takes the Permission entity, the other takes the permission by name.
	 */
	Collection<User> getUsersByPermission(Permission permission);

	Collection<User> getUsersByPermission(String permission);

	Collection<User> getUsersWithAccessForNotification(Securable securable);

	Collection<User> getUsersWithPermissionForNotification(Permission permission);

	Collection<User> getAllUsersForNotification();

	/** @return the current user */
	User getMe();

	List<String> getAuthenticatedUsers();

	/** @return the user, or null if there is none */
	User getLocalUser(String userName);

	/**
	 * The failed-login and lockout methods return a User, so callers can go on with the instance
	 * the implementation gives back.
	 */
	User increaseFailedLoginAttempts(User user);

	User lockUser(User user);

	User removeOldFailedLoginAttempts(String username);

	boolean isPasswordExpired(User user);
}
