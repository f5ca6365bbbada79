/*
 * Collects the users allowed to access a securable entity: every user in the admin category, then
 * the users the design-permission query returns for the entity's numeric identifier. The
 * identifier is read through the JPA persistence unit utility, so this code never touches the
 * entity's id field. The result has no duplicates and keeps insertion order, so admins come first.
 */
package com.nokia.ngpt.platform.security.service;

import com.nokia.ngpt.platform.security.model.Securable;
import com.nokia.ngpt.platform.security.model.User;
import com.nokia.ngpt.platform.security.model.enums.UserCategory;
import com.nokia.ngpt.platform.security.repository.UserRepository;

import jakarta.persistence.EntityManagerFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Who may access a securable entity.
 */
@Service
public class AuthorizationService {

	private final UserRepository userRepository;
	private final EntityManagerFactory entityManagerFactory;

	public AuthorizationService(UserRepository userRepository, EntityManagerFactory entityManagerFactory) {
		this.userRepository = userRepository;
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * @return the administrators and the users holding a permission scoped to the entity's id
	 */
	public Collection<User> getAuthorizedUsersForSecurable(Securable securable) {
		// The LinkedHashSet keeps admins first and drops a user that both queries return, as
		// judged by User equality.
		Set<User> users = new LinkedHashSet<>(userRepository.findAllByCategory(UserCategory.CATEGORY_ADMIN));
		Object id = securable == null ? null : entityManagerFactory.getPersistenceUnitUtil().getIdentifier(securable);
		// A null securable, a null id or a non-numeric id (for example a String key) skips the
		// permission query, so only the admins are returned.
		if (id instanceof Number n) {
			users.addAll(userRepository.findAllByDesignPermission(n.longValue()));
		}
		return users;
	}
}
