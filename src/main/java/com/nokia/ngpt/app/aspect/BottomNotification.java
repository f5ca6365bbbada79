package com.nokia.ngpt.app.aspect;

import com.nokia.ngpt.app.controller.notification.NotificationActionTypes;
import com.nokia.ngpt.app.controller.notification.NotificationObjectTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * After the annotated call returns, the acting user is told what was done (see BottomNotificationAspect).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BottomNotification {

	NotificationActionTypes action();

	NotificationObjectTypes objType();

	String tag();

	BottomNotificationType bottomNotificationtype() default BottomNotificationType.GENERAL;
}
