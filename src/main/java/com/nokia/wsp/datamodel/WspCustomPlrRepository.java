/*
 * Spring Data access to saved custom PLR specs by id or file name.
 */
package com.nokia.wsp.datamodel;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Saved custom PLR specs. */
public interface WspCustomPlrRepository extends JpaRepository<WspCustomPlr, Long> {
	/**
	 * Empty when no spec has this name.
	 */
	Optional<WspCustomPlr> findByFileName(String fileName);
}
