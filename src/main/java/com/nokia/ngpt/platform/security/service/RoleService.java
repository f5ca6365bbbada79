package com.nokia.ngpt.platform.security.service;

import com.nokia.ngpt.platform.security.model.Role;

import java.util.List;

/**
 * Roles and their permissions. Unknown roles or permissions give EntityNotFoundException.
 */
public interface RoleService {

	/** @return all roles, or only the generic ones */
	List<Role> getRoles(boolean genericOnly);

	Role get(String roleName);

	/** @throws com.nokia.ngpt.app.exception.EntityExistsException if the name is taken */
	Role createRole(String roleName);

	void deleteById(String roleName);

	void addPermissionToRole(String roleName, String permissionName);

	void removePermissionFromRole(String roleName, String permissionName);
}
