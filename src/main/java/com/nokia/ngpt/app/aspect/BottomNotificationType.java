package com.nokia.ngpt.app.aspect;

/**
 * Where the client shows a bottom notification: in general, or with the design.
 */
public enum BottomNotificationType {
	GENERAL, DESIGN
}
