/*
 * Spring Data CRUD access to plans by their Long id.
 */
package com.nokia.wsp.datamodel;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WspPlanRepository extends JpaRepository<WspPlan, Long> {
}
