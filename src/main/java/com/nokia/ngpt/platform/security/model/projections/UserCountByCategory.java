package com.nokia.ngpt.platform.security.model.projections;

import com.nokia.ngpt.platform.security.model.enums.UserCategory;

/**
 * Number of users of one category.
 */
public interface UserCountByCategory {

	UserCategory getCategory();

	Long getCount();
}
