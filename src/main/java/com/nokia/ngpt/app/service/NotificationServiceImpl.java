/*
 * Wraps SimpMessagingTemplate. sendToAll publishes the payload unchanged to a broker destination.
 * The permission variant wraps the payload in one NotificationMessage and sends that same message
 * to the user destination of each user the UserService returns for the permission.
 */
package com.nokia.ngpt.app.service;

import com.nokia.ngpt.app.controller.notification.NotificationActionTypes;
import com.nokia.ngpt.app.controller.notification.NotificationMessage;
import com.nokia.ngpt.app.controller.notification.NotificationObjectTypes;
import com.nokia.ngpt.platform.security.model.Permission;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.enums.BasePermission;
import com.nokia.ngpt.platform.security.service.UserService;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * NotificationService over the STOMP broker.
 */
@Service
public class NotificationServiceImpl implements NotificationService {

	private final SimpMessagingTemplate messagingTemplate;
	private final UserService userService;

	public NotificationServiceImpl(SimpMessagingTemplate messagingTemplate, UserService userService) {
		this.messagingTemplate = messagingTemplate;
		this.userService = userService;
	}

	@Override
	public void sendToAll(String destination, Object payload) {
		messagingTemplate.convertAndSend(destination, payload);
	}

	@Override
	public void sendToAllUsersWithPermission(String destination, NotificationActionTypes action,
			NotificationObjectTypes objectType, BasePermission permission, Object payload) {
		// Built once and reused for every recipient; tag and type are null, so NON_NULL leaves
		// them out of the JSON.
		NotificationMessage message = new NotificationMessage(action, objectType, null, null, payload);
		// The permission is looked up by its constant name; an empty user list sends nothing.
		for (User user : userService.getUsersWithPermissionForNotification(new Permission(permission.name()))) {
			messagingTemplate.convertAndSendToUser(user.getUsername(), destination, message);
		}
	}
}
