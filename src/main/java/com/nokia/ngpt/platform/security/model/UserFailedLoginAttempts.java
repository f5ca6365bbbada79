/*
 * Records one failed sign-in of a user; WpDelayLoginFilter uses the newest failedLoginTime.
 */
package com.nokia.ngpt.platform.security.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * One failed login of a user.
 */
@Entity
@Table(name = "wsp_user_failed_login")
public class UserFailedLoginAttempts implements Serializable {

	@Id
	@GeneratedValue
	private Long id;
	/**
	 * This is the owning side of User.failedAttempts, so this field sets the foreign key.
	 */
	@ManyToOne
	private User user;
	private Date failedLoginTime;

	/**
	 * JPA needs this constructor; application code uses the two-argument one.
	 */
	protected UserFailedLoginAttempts() {
	}

	public UserFailedLoginAttempts(User user, Date failedLoginTime) {
		this.user = user;
		this.failedLoginTime = failedLoginTime;
	}

	public Date getFailedLoginTime() {
		return failedLoginTime;
	}
}
