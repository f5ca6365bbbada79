package com.nokia.ngpt.app.controller.notification;

/**
 * The kind of object a notification is about.
 */
public enum NotificationObjectTypes {
	design, Report, customPlr, globalMap, globalPreference
}
