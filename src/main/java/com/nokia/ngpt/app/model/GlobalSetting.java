/*
 * JPA entity keyed by settingName; the protected no-argument constructor is for JPA, and with no
 * setters an instance cannot be changed once built.
 */
package com.nokia.ngpt.app.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A named setting of this instance.
 */
@Entity
@Table(name = "wsp_global_setting")
public class GlobalSetting {

	@Id
	private String settingName;
	private String settingValue;

	protected GlobalSetting() {
	}

	public GlobalSetting(String settingName, String settingValue) {
		this.settingName = settingName;
		this.settingValue = settingValue;
	}

	public String getSettingValue() {
		return settingValue;
	}
}
