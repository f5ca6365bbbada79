// Stand-in for the planning engine's feature licences: no feature is ever licensed.
package com.lucent.ept.enums;

/**
 * Licensed features.
 */
public enum Feature {
	ENABLE_ADVANCED_PLANNER_PROFILES, ENABLE_EXPERT_PLANNER_PROFILES;

	/** @return false: this stand-in licenses nothing */
	public boolean isActive() {
		return false;
	}
}
