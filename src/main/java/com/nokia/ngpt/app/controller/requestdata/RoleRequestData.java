/*
 * Mutable holder with a single roleName, null until set.
 */
package com.nokia.ngpt.app.controller.requestdata;

/**
 * Body of a role creation.
 */
public class RoleRequestData {

	private String roleName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
