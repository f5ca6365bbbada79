package com.nokia.wsp.datamodel.scheduler;

import org.springframework.data.jpa.repository.JpaRepository;

/** sCRM records. */
public interface ScrmRepository extends JpaRepository<Scrm, Long> {
}
