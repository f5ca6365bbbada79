package com.nokia.ngpt.platform.security.service;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Basic get, update and delete over a JPA repository.
 */
public abstract class SecurityRepositoryServiceImpl<T, ID> {

	private final JpaRepository<T, ID> repository;

	protected SecurityRepositoryServiceImpl(JpaRepository<T, ID> repository) {
		this.repository = repository;
	}

	/** @return the entity, or null if there is none */
	public T get(ID id) {
		return repository.findById(id).orElse(null);
	}

	public T update(T entity) {
		return repository.save(entity);
	}

	public void deleteById(ID id) {
		repository.deleteById(id);
	}
}
