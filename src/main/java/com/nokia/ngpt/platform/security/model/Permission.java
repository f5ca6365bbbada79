/*
 * Stores a permission whose name is both its primary key and the authority string that Spring
 * Security checks.
 */
package com.nokia.ngpt.platform.security.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * A permission, granted through roles; design-scoped when designId is set.
 */
@Entity
@Table(name = "wsp_permission")
public class Permission implements GrantedAuthority {

	@Id
	private String permissionName;
	/**
	 * Null when the permission is not tied to a design. The user repository filters on it to find
	 * users with design-level permissions.
	 */
	private Long designId;

	public Permission() {
	}

	public Permission(String permissionName) {
		this.permissionName = permissionName;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

	public Long getDesignId() {
		return designId;
	}

	public void setDesignId(Long designId) {
		this.designId = designId;
	}

	@Override
	public String getAuthority() {
		return permissionName;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash use only the name, which matches the primary key, so a set keeps
		// one entry per name.
		return o instanceof Permission p && Objects.equals(permissionName, p.permissionName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(permissionName);
	}
}
