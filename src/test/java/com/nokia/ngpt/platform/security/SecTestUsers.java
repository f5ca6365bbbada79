/*
 * Builds request data for test users and fetches or creates local users by name. Tests can
 * therefore call it again for the same name without hitting the duplicate-username check.
 */
package com.nokia.ngpt.platform.security;

import com.nokia.ngpt.app.controller.requestdata.UserRequestData;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.service.UserServiceImpl;

/** Creates the security tests' users. */
final class SecTestUsers {

	/**
	 * Shared password for every user built here; the password tests pass it as the current
	 * password when changing it.
	 */
	static final String PW = "Sec#Pass1";

	static UserRequestData request(String name, UserCategory category) {
		UserRequestData r = new UserRequestData();
		r.setUsername(name);
		r.setPassword(PW);
		r.setFullName("Sec " + name);
		r.setCategory(category);
		return r;
	}

	static User user(UserServiceImpl users, String name, UserCategory category) {
		User u = users.getLocalUser(name);
		// An existing local user is returned as found, so the category argument has no effect once
		// the name exists.
		return u != null ? u : users.createUser(request(name, category));
	}

	private SecTestUsers() {
	}
}
