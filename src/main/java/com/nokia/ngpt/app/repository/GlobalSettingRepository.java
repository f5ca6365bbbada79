/*
 * Spring Data CRUD for GlobalSetting rows, keyed by setting name.
 */
package com.nokia.ngpt.app.repository;

import com.nokia.ngpt.app.model.GlobalSetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GlobalSettingRepository extends JpaRepository<GlobalSetting, String> {
}
