/*
 * Implements RoleService over the role and permission repositories, and the class-level
 * @Transactional runs each public method in one transaction. Every role lookup goes through get,
 * which turns a missing role into EntityNotFoundException; the private permission helper does the
 * same for permissions. Adding or removing a permission changes only the loaded role's permission
 * collection. No explicit save follows: the change reaches the database through JPA change
 * tracking when the transaction commits.
 */
package com.nokia.ngpt.platform.security.service;

import com.nokia.ngpt.app.exception.DeleteEntityException;
import com.nokia.ngpt.app.exception.EntityExistsException;
import com.nokia.ngpt.app.exception.EntityNotFoundException;
import com.nokia.ngpt.app.exception.UnsupportedRequestException;
import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.Role;
import com.nokia.ngpt.platform.security.repository.PermissionRepository;
import com.nokia.ngpt.platform.security.repository.RoleRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * RoleService over the role and permission repositories.
 */
@Service
@Transactional
public class RoleServiceImpl implements RoleService {

	private final RoleRepository roleRepository;
	private final PermissionRepository permissionRepository;

	public RoleServiceImpl(RoleRepository roleRepository, PermissionRepository permissionRepository) {
		this.roleRepository = roleRepository;
		this.permissionRepository = permissionRepository;
	}

	@Override
	public List<Role> getRoles(boolean genericOnly) {
		// All roles are loaded and then filtered in memory: false keeps every role, true keeps
		// only those whose isGeneric is true.
		return roleRepository.findAll().stream().filter(role -> !genericOnly || role.isGeneric()).toList();
	}

	@Override
	public Role get(String roleName) {
		return roleRepository.findById(roleName)
				.orElseThrow(() -> new EntityNotFoundException(Role.class.getSimpleName(), roleName));
	}

	@Override
	public Role createRole(String roleName) {
		// A null or blank name is refused before any repository call.
		if (roleName == null || roleName.isBlank()) {
			throw new UnsupportedRequestException("A role name is required");
		}
		// Without this check, saving under a taken name would update the existing role instead of
		// failing, since save merges an entity whose id is already set.
		if (roleRepository.existsById(roleName)) {
			throw new EntityExistsException("Role '" + roleName + "' already exists");
		}
		Role role = new Role();
		role.setRoleName(roleName);
		return roleRepository.save(role);
	}

	/** A role still held by users is not deleted. */
	@Override
	public void deleteById(String roleName) {
		// get throws EntityNotFoundException for an unknown name before the user check runs.
		Role role = get(roleName);
		if (!role.getUsers().isEmpty()) {
			throw new DeleteEntityException("Role '" + roleName + "' is still held by users");
		}
		roleRepository.delete(role);
	}

	/**
	 * The role is resolved before the permission, so when both are unknown the role's
	 * EntityNotFoundException is thrown.
	 */
	@Override
	public void addPermissionToRole(String roleName, String permissionName) {
		get(roleName).getPermissions().add(permission(permissionName));
	}

	/**
	 * Removing a permission the role does not hold leaves the collection unchanged, and the false
	 * result of remove is ignored.
	 */
	@Override
	public void removePermissionFromRole(String roleName, String permissionName) {
		get(roleName).getPermissions().remove(permission(permissionName));
	}

	private Permission permission(String permissionName) {
		return permissionRepository.findById(permissionName)
				.orElseThrow(() -> new EntityNotFoundException(Permission.class.getSimpleName(), permissionName));
	}
}
