/*
 * Stores a user, who is also the Spring Security principal. The username is the key, active drives
 * isEnabled, and the authorities are built on each call from the category and every role's
 * permissions. Lockout state lives in failedLoginAttempts, delayPeriod, lockTime and the eagerly
 * loaded failedAttempts records. The failure handler, the delay filter and the success handler
 * read and reset these fields.
 */
package com.nokia.ngpt.platform.security.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user; its authorities are its category plus the permissions of its roles.
 */
@Entity
@Table(name = "wsp_user")
public class User implements UserDetails {

	@Id
	private String username;
	/**
	 * Excluded from JSON, so it never appears in serialized responses.
	 */
	@JsonIgnore
	private String password;
	private String fullName;
	private String company;
	@Enumerated(EnumType.STRING)
	private UserCategory category;
	private boolean active;
	private Date creationTime;
	private String createdByUser;
	private Date passwordChangeTime;
	/**
	 * A Boolean rather than a boolean: null means not set, and callers test it with
	 * Boolean.TRUE.equals.
	 */
	private Boolean resetPassword;
	private boolean classicUiAllowed;
	/**
	 * Excluded from JSON; the column is widened to 4000 characters.
	 */
	@JsonIgnore
	@Column(length = 4000)
	private String passwordHistory;
	private Date lockTime;
	private Date lastLoginTime;
	private String lastLoginAddress;
	/**
	 * WpLoginFailureHandler compares this to its maximum; a successful sign-in resets it to 0.
	 */
	private int failedLoginAttempts;
	/**
	 * The number of seconds after the newest failed attempt during which WpDelayLoginFilter
	 * refuses sign-in; 0 turns the delay off.
	 */
	private int delayPeriod;
	/**
	 * Not stored in the database, so it is lost when the user is reloaded.
	 */
	@Transient
	private boolean adminPlus;

	/**
	 * Cascades with orphan removal, so removing a record from this set deletes its row on save.
	 * WpLoginSuccessHandler relies on this when it clears the set.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<UserFailedLoginAttempts> failedAttempts = new HashSet<>();

	/**
	 * This is the owning side of the user-role link, so changes here are what get stored. It is
	 * eager, so the authorities can be built from a detached user.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "wsp_user_role", joinColumns = @JoinColumn(name = "username"),
			inverseJoinColumns = @JoinColumn(name = "role_name"))
	private Set<Role> roles = new HashSet<>();

	public User() {
	}

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// Builds a new list on each call. A permission that two roles grant appears once per role.
		List<GrantedAuthority> authorities = new ArrayList<>();
		// A user without a category gets only the permissions of its roles.
		if (category != null) {
			authorities.add(category);
		}
		roles.forEach(r -> authorities.addAll(r.getPermissions()));
		return authorities;
	}

	@Override
	public boolean isEnabled() {
		return active;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public UserCategory getCategory() {
		return category;
	}

	public void setCategory(UserCategory category) {
		this.category = category;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public Date getPasswordChangeTime() {
		return passwordChangeTime;
	}

	public void setPasswordChangeTime(Date passwordChangeTime) {
		this.passwordChangeTime = passwordChangeTime;
	}

	public Boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	public boolean getClassicUiAllowed() {
		return classicUiAllowed;
	}

	public void setClassicUiAllowed(boolean classicUiAllowed) {
		this.classicUiAllowed = classicUiAllowed;
	}

	public String getPasswordHistory() {
		return passwordHistory;
	}

	public void setPasswordHistory(String passwordHistory) {
		this.passwordHistory = passwordHistory;
	}

	public Date getLockTime() {
		return lockTime;
	}

	public void setLockTime(Date lockTime) {
		this.lockTime = lockTime;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getLastLoginAddress() {
		return lastLoginAddress;
	}

	public void setLastLoginAddress(String lastLoginAddress) {
		this.lastLoginAddress = lastLoginAddress;
	}

	public int getFailedLoginAttempts() {
		return failedLoginAttempts;
	}

	public void setFailedLoginAttempts(int failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
	}

	public int getDelayPeriod() {
		return delayPeriod;
	}

	public void setDelayPeriod(int delayPeriod) {
		this.delayPeriod = delayPeriod;
	}

	public boolean isAdminPlus() {
		return adminPlus;
	}

	public void setAdminPlus(boolean adminPlus) {
		this.adminPlus = adminPlus;
	}

	public Set<UserFailedLoginAttempts> getFailedAttempts() {
		return failedAttempts;
	}

	public void setFailedAttempts(Set<UserFailedLoginAttempts> failedAttempts) {
		this.failedAttempts = failedAttempts;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash use only the username, the primary key.
		return o instanceof User u && Objects.equals(username, u.username);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(username);
	}
}
