/*
 * A process-wide singleton that holds an HttpSecurity builder, a maximum session count and a
 * WebMvcConfigurer, all set from outside through setters. The single instance is created eagerly
 * when the class loads, and the private constructor blocks any other instance.
 */
package com.nokia.ngpt.platform.security.service;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Holds the security setup the local configuration hands over.
 */
public final class SimpleHttpSecurityContainer {

	private static final SimpleHttpSecurityContainer INSTANCE = new SimpleHttpSecurityContainer();

	private HttpSecurity httpSecurity;
	/**
	 * Stays 0 until setMaximumSessions is called.
	 */
	private int maximumSessions;
	private WebMvcConfigurer httpConfigurer;

	private SimpleHttpSecurityContainer() {
	}

	public static SimpleHttpSecurityContainer getInstance() {
		return INSTANCE;
	}

	public void setHttpSecurity(HttpSecurity httpSecurity) {
		this.httpSecurity = httpSecurity;
	}

	public void setMaximumSessions(int maximumSessions) {
		this.maximumSessions = maximumSessions;
	}

	public void setHttpConfigurer(WebMvcConfigurer httpConfigurer) {
		this.httpConfigurer = httpConfigurer;
	}
}
