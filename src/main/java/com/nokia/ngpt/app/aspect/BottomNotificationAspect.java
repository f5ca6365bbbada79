/*
 * After a method annotated with BottomNotification returns normally, the advice reads the caller's
 * authentication and sends that user one NotificationMessage built from the annotation's four
 * values, with no data. A method that throws sends nothing, because after-returning advice runs
 * only on a normal return.
 */
package com.nokia.ngpt.app.aspect;

import com.nokia.ngpt.app.controller.notification.NotificationMessage;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Sends the acting user, on the user queue {@value #QUEUE}, the action, object type and tag of a successful
 * {@link BottomNotification} call.
 */
@Aspect
@Component
public class BottomNotificationAspect {

	public static final String QUEUE = "/queue/bottomNotification";

	private final SimpMessagingTemplate messagingTemplate;

	public BottomNotificationAspect(SimpMessagingTemplate messagingTemplate) {
		this.messagingTemplate = messagingTemplate;
	}

	@AfterReturning("@annotation(notification)")
	public void notifyActingUser(BottomNotification notification) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Without an authentication nothing is sent; auth.getName() picks the user whose sessions
		// receive the message on their /user form of QUEUE.
		if (auth != null) {
			messagingTemplate.convertAndSendToUser(auth.getName(), QUEUE, new NotificationMessage(notification.action(),
					notification.objType(), notification.tag(), notification.bottomNotificationtype(), null));
		}
	}
}
