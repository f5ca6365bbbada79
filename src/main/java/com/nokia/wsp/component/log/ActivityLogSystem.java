package com.nokia.wsp.component.log;

import org.springframework.stereotype.Component;

/**
 * Activity log of system operations.
 */
@Component
public class ActivityLogSystem {
}
