package com.nokia.ngpt.app.controller.notification;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nokia.ngpt.app.aspect.BottomNotificationType;

/**
 * A notification sent to a user's queue; absent parts are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record NotificationMessage(NotificationActionTypes action, NotificationObjectTypes objectType, String tag,
		BottomNotificationType type, Object data) {
}
