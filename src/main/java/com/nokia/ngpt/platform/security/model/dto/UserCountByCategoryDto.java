/*
 * Holds user totals for one response, with one field per UserCategory constant plus an overall
 * total.
 */
package com.nokia.ngpt.platform.security.model.dto;

/**
 * Number of users per category, and in all.
 */
public class UserCountByCategoryDto {

	/**
	 * The counts default to 0, so a category with no users, which the grouped count query leaves
	 * out, reads as zero.
	 */
	private long admin;
	private long planner;
	private long reader;
	private long advancedPlanner;
	private long expertPlanner;
	/**
	 * Not derived from the other fields. Whoever fills the object sets it, and nothing ties it to
	 * their sum.
	 */
	private long all;

	public long getAdmin() {
		return admin;
	}

	public void setAdmin(long admin) {
		this.admin = admin;
	}

	public long getPlanner() {
		return planner;
	}

	public void setPlanner(long planner) {
		this.planner = planner;
	}

	public long getReader() {
		return reader;
	}

	public void setReader(long reader) {
		this.reader = reader;
	}

	public long getAdvancedPlanner() {
		return advancedPlanner;
	}

	public void setAdvancedPlanner(long advancedPlanner) {
		this.advancedPlanner = advancedPlanner;
	}

	public long getExpertPlanner() {
		return expertPlanner;
	}

	public void setExpertPlanner(long expertPlanner) {
		this.expertPlanner = expertPlanner;
	}

	public long getAll() {
		return all;
	}

	public void setAll(long all) {
		this.all = all;
	}
}
