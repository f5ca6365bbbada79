/*
 * The id, name and NE release are fixed at construction; only the commissioning-validity flag can
 * change, and it starts as true until a caller marks the system invalid.
 */
package com.nokia.ngpt.app.model.dto;

/**
 * A system of a design as offered for commissioning.
 */
public class SystemDto {
	private long id;
	private String name;
	private String neRelease;
	private boolean systemNeReleaseValidForCommission = true;

	public SystemDto(long id, String name, String neRelease) {
		this.id = id;
		this.name = name;
		this.neRelease = neRelease;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNeRelease() {
		return neRelease;
	}

	public boolean isSystemNeReleaseValidForCommission() {
		return systemNeReleaseValidForCommission;
	}

	public void setSystemNeReleaseValidForCommission(boolean valid) {
		this.systemNeReleaseValidForCommission = valid;
	}
}
