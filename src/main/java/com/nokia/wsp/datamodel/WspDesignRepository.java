/*
 * Spring Data CRUD access to designs by their Long id.
 */
package com.nokia.wsp.datamodel;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WspDesignRepository extends JpaRepository<WspDesign, Long> {
}
