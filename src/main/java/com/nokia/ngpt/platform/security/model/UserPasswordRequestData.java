/*
 * Request body for a password change, carrying the current and the new password as plain fields
 * bound through the setters.
 */
package com.nokia.ngpt.platform.security.model;

/**
 * Request to change a user's password.
 */
public class UserPasswordRequestData {

	private String oldPassword;
	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
