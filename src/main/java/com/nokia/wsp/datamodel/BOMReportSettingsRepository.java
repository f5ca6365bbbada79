package com.nokia.wsp.datamodel;

import org.springframework.data.jpa.repository.JpaRepository;

/** BOM report settings by design id. */
public interface BOMReportSettingsRepository extends JpaRepository<BOMReportSettings, Long> {
}
