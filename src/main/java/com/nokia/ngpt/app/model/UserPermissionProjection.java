package com.nokia.ngpt.app.model;

/**
 * A user holding a design-scoped permission.
 */
public interface UserPermissionProjection {

	String getUsername();

	Long getDesignId();
}
