/*
 * Spring Data access to users, keyed by username. The queries walk from user to roles to
 * permissions to find who holds a permission, either globally or for a design, and they count
 * users per category.
 */
package com.nokia.ngpt.platform.security.repository;

import com.nokia.ngpt.app.model.UserPermissionProjection;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.model.projections.UserCountByCategory;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRepository extends JpaRepository<User, String> {

	/** Users holding the permission through one of their roles. */
	@Query("select distinct u from User u join u.roles r join r.permissions p where p.permissionName = :name")
	List<User> findAllByPermission(@Param("name") String permissionName);

	/** (username, designId) of the users holding one of the design-scoped permissions. */
	@Query("select distinct u.username as username, p.designId as designId from User u join u.roles r "
			+ "join r.permissions p where p.permissionName in :names and p.designId is not null")
	List<UserPermissionProjection> findAllByPermissions(@Param("names") List<String> permissionNames);

	/** Number of users per category. */
	@Query("select u.category as category, count(u) as count from User u where u.category is not null group by u.category")
	List<UserCountByCategory> findUserWhichHavePlan();

	/** Users holding a permission scoped to the design. */
	@Query("select distinct u from User u join u.roles r join r.permissions p where p.designId = :designId")
	List<User> findAllByDesignPermission(@Param("designId") Long designId);

	/**
	 * A derived query that returns null, not an Optional, when no user has that name.
	 */
	User findUserByUsername(String username);

	/**
	 * A derived query that matches the category column exactly.
	 */
	List<User> findAllByCategory(UserCategory category);

	/**
	 * Names that are not found are simply left out, so the list may be shorter than the input.
	 */
	List<User> findUserByUsernameIn(Collection<String> usernames);
}
