/*
 * Stores a role, keyed by name. Its permissions load eagerly with the role, so User.getAuthorities
 * can read them right away.
 */
package com.nokia.ngpt.platform.security.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A named set of permissions held by users.
 */
@Entity
@Table(name = "wsp_role")
public class Role implements Serializable {

	@Id
	private String roleName;
	private boolean generic;

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "wsp_role_permission", joinColumns = @JoinColumn(name = "role_name"),
			inverseJoinColumns = @JoinColumn(name = "permission_name"))
	private Set<Permission> permissions = new HashSet<>();

	/**
	 * This is the inverse side of User.roles: User owns the join table, so changes made only here
	 * are not stored. JsonIgnore stops serialization from looping from roles to users and back to
	 * roles.
	 */
	@JsonIgnore
	@ManyToMany(mappedBy = "roles")
	private Set<User> users = new HashSet<>();

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public boolean isGeneric() {
		return generic;
	}

	public void setGeneric(boolean generic) {
		this.generic = generic;
	}

	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}

	public Set<User> getUsers() {
		return users;
	}

	/**
	 * Changes only this in-memory set. To store the link, the role must also be added to each
	 * user's roles.
	 */
	public void addUsers(User... toAdd) {
		Collections.addAll(users, toAdd);
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses the role name, which is the primary key.
		return o instanceof Role r && Objects.equals(roleName, r.roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(roleName);
	}
}
