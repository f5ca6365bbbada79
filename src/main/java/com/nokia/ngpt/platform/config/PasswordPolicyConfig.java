/*
 * Spring binds the properties under ngpt.user.password-policy to these fields through the setters,
 * accepting relaxed names such as min-length for minLength. A property that is not set keeps the
 * Java default of 0, false or null. So with nothing configured, the minimum length is 0, every
 * require flag is false and aging is off.
 */
package com.nokia.ngpt.platform.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The password policy (ngpt.user.password-policy.*).
 */
@Configuration
@ConfigurationProperties(prefix = "ngpt.user.password-policy")
public class PasswordPolicyConfig {

	/**
	 * Primitive fields cannot be null, so a missing property looks the same as an explicit 0 or
	 * false.
	 */
	private int minLength;
	private boolean requireDigits;
	private boolean requireSpecialChars;
	private boolean requireUppercase;
	private boolean requireLowercase;
	private boolean acceptUsername;
	private boolean acceptWhitespace;
	/**
	 * The path as configured; null when the property is not set.
	 */
	private String dictionaryFilepath;
	/** number of previous passwords that may not be reused */
	private int history;
	private boolean passwdAging;
	/** days */
	private int passwordAge;
	/** days */
	private int expirationWarningDays;

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public boolean isRequireDigits() {
		return requireDigits;
	}

	public void setRequireDigits(boolean requireDigits) {
		this.requireDigits = requireDigits;
	}

	public boolean isRequireSpecialChars() {
		return requireSpecialChars;
	}

	public void setRequireSpecialChars(boolean requireSpecialChars) {
		this.requireSpecialChars = requireSpecialChars;
	}

	public boolean isRequireUppercase() {
		return requireUppercase;
	}

	public void setRequireUppercase(boolean requireUppercase) {
		this.requireUppercase = requireUppercase;
	}

	public boolean isRequireLowercase() {
		return requireLowercase;
	}

	public void setRequireLowercase(boolean requireLowercase) {
		this.requireLowercase = requireLowercase;
	}

	public boolean isAcceptUsername() {
		return acceptUsername;
	}

	public void setAcceptUsername(boolean acceptUsername) {
		this.acceptUsername = acceptUsername;
	}

	public boolean isAcceptWhitespace() {
		return acceptWhitespace;
	}

	public void setAcceptWhitespace(boolean acceptWhitespace) {
		this.acceptWhitespace = acceptWhitespace;
	}

	public String getDictionaryFilepath() {
		return dictionaryFilepath;
	}

	public void setDictionaryFilepath(String dictionaryFilepath) {
		this.dictionaryFilepath = dictionaryFilepath;
	}

	public int getHistory() {
		return history;
	}

	/**
	 * No range check: a negative value binds as given.
	 */
	public void setHistory(int history) {
		this.history = history;
	}

	/**
	 * Binding goes through setPasswdAging, so the get prefix on this boolean getter does not
	 * affect it.
	 */
	public boolean getPasswdAging() {
		return passwdAging;
	}

	public void setPasswdAging(boolean passwdAging) {
		this.passwdAging = passwdAging;
	}

	public int getPasswordAge() {
		return passwordAge;
	}

	/**
	 * Stored as given; nothing here ties passwordAge to expirationWarningDays, so a warning period
	 * longer than the age is accepted.
	 */
	public void setPasswordAge(int passwordAge) {
		this.passwordAge = passwordAge;
	}

	public int getExpirationWarningDays() {
		return expirationWarningDays;
	}

	public void setExpirationWarningDays(int expirationWarningDays) {
		this.expirationWarningDays = expirationWarningDays;
	}
}
