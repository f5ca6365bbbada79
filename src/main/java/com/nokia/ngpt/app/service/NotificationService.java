package com.nokia.ngpt.app.service;

import com.nokia.ngpt.app.controller.notification.NotificationActionTypes;
import com.nokia.ngpt.app.controller.notification.NotificationObjectTypes;
import com.nokia.ngpt.platform.security.model.enums.BasePermission;

/**
 * Pushes notifications to STOMP subscribers.
 */
public interface NotificationService {

	/** Sends the payload to every subscriber of the destination. */
	void sendToAll(String destination, Object payload);

	/** Sends the action, object type and payload to the user queue (destination) of each user holding the permission. */
	void sendToAllUsersWithPermission(String destination, NotificationActionTypes action, NotificationObjectTypes objectType,
			BasePermission permission, Object payload);
}
