/*
 * Spring Data CRUD for GlobalPreference, keyed by its Long id.
 */
package com.nokia.ngpt.app.repository;

import com.nokia.ngpt.app.model.GlobalPreference;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GlobalPreferenceRepository extends JpaRepository<GlobalPreference, Long> {
}
