/*
 * Before a LockedByCheck method runs, the advice finds the parameter whose compiled name is
 * designId and loads that design. It throws LockedByException if another user holds the lock, or
 * if the design's operational state is not in the annotation's allowed list. The lock test comes
 * first, so a design locked by someone else is refused even when its state is allowed.
 */
package com.nokia.ngpt.app.aspect;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

import com.nokia.ngpt.app.exception.LockedByException;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.service.DesignService;
import com.nokia.wsp.service.IUserSessionService;

/**
 * Enforces {@link LockedByCheck}; an unknown design gives EntityNotFoundException.
 */
@Aspect
@Component
public class LockedByCheckAspect {
	private final DesignService designService;
	private final IUserSessionService userSessionService;

	public LockedByCheckAspect(DesignService designService, IUserSessionService userSessionService) {
		this.designService = designService;
		this.userSessionService = userSessionService;
	}

	@Before("@annotation(check)")
	public void checkLock(JoinPoint joinPoint, LockedByCheck check) {
		String[] names = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
		for (int i = 0; i < names.length; i++) {
			// A designId argument that is null or not a Long fails the instanceof pattern and is
			// skipped without any check.
			if ("designId".equals(names[i]) && joinPoint.getArgs()[i] instanceof Long designId) {
				WspDesign design = designService.getDesignById(designId);
				String holder = design.getLockedBy();
				// An unlocked design (null holder) passes, and so does one locked by the current
				// user.
				if (holder != null && !holder.equals(userSessionService.getUserSession().getUserName())) {
					throw new LockedByException("Design " + design.getName() + " is locked by " + holder);
				}
				// A null state is not checked; e.g. a BUSY design with allowed states {Ready,
				// READONLY} is refused as "Design X is BUSY".
				if (design.getOperationalState() != null
						&& !Arrays.asList(check.allowedOperationalStates()).contains(design.getOperationalState())) {
					throw new LockedByException("Design " + design.getName() + " is " + design.getOperationalState()
							+ (holder == null ? "" : ", held by " + holder));
				}
			}
		}
	}
}
