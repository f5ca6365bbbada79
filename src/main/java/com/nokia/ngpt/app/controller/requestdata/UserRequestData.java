/*
 * Mutable holder of a user's fields. Each property stays null until set, including the boxed
 * resetPassword, so callers must read null as "not given" rather than as false or empty.
 */
package com.nokia.ngpt.app.controller.requestdata;

import com.nokia.ngpt.platform.security.model.enums.UserCategory;

/**
 * A user to create or update; its fields are also the allowed CSV import columns.
 */
public class UserRequestData {

	private String username;
	private String password;
	private String fullName;
	private String company;
	private UserCategory category;
	/**
	 * A boxed Boolean, so an absent value stays null instead of defaulting to false.
	 */
	private Boolean resetPassword;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public UserCategory getCategory() {
		return category;
	}

	public void setCategory(UserCategory category) {
		this.category = category;
	}

	public Boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}
}
