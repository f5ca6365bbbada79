package com.nokia.ngpt.app.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.nokia.ngpt.app.model.enums.OperationalState;

/**
 * Refuses the call (LockedByException) when the design of the method's designId parameter is locked by another user
 * or is in an operational state not listed.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LockedByCheck {
	OperationalState[] allowedOperationalStates();
}
