package com.nokia.ngpt.platform.security.model.enums;

/**
 * Base permissions; each is seeded as a Permission of the same name.
 */
public enum BasePermission {
	READ, CREATE, UPDATE, DELETE
}
