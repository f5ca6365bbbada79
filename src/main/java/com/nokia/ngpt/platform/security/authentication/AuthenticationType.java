package com.nokia.ngpt.platform.security.authentication;

/**
 * How users sign in; any other value of wsp.authentication.type means an external sign-in.
 */
public enum AuthenticationType {
	LOCAL
}
