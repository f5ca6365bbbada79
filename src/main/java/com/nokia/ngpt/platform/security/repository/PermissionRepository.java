/*
 * Spring Data CRUD access to permissions, with the permission name as key.
 */
package com.nokia.ngpt.platform.security.repository;

import com.nokia.ngpt.platform.security.model.Permission;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PermissionRepository extends JpaRepository<Permission, String> {
}
