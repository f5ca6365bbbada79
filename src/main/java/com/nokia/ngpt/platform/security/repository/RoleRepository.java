/*
 * Spring Data CRUD access to roles, with the role name as key.
 */
package com.nokia.ngpt.platform.security.repository;

import com.nokia.ngpt.platform.security.model.Role;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, String> {
}
