package com.nokia.ngpt.app.controller.responsedata;

import com.nokia.ngpt.platform.security.model.User;

import java.util.List;
import java.util.Map;

/**
 * Result of a user import: users added, and rejected usernames with the reason.
 */
public class ImportUsersResponse {

	private List<User> usersAdded;
	private Map<String, String> usersRejected;

	public List<User> getUsersAdded() {
		return usersAdded;
	}

	public void setUsersAdded(List<User> usersAdded) {
		this.usersAdded = usersAdded;
	}

	public Map<String, String> getUsersRejected() {
		return usersRejected;
	}

	public void setUsersRejected(Map<String, String> usersRejected) {
		this.usersRejected = usersRejected;
	}
}
