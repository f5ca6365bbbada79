package com.nokia.ngpt.platform.security.model.enums;

import org.springframework.security.core.GrantedAuthority;

/**
 * User categories; each is also an authority named like the constant.
 */
public enum UserCategory implements GrantedAuthority {
	CATEGORY_ADMIN, CATEGORY_PLANNER, CATEGORY_READER, CATEGORY_ADVANCED_PLANNER, CATEGORY_EXPERT_PLANNER;

	@Override
	public String getAuthority() {
		return name();
	}

	public String getCategoryName() {
		return name();
	}
}
