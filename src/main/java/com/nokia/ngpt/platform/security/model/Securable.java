package com.nokia.ngpt.platform.security.model;

/**
 * An entity that access is granted on, e.g. a design.
 */
public interface Securable {
}
