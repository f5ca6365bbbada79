/*
 * Persists an sCRM record with its own sCRM identifier, customer and project, all plain strings
 * with no constraints.
 */
package com.nokia.wsp.datamodel.scheduler;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** An sCRM record: the customer opportunity a design is quoted for. */
@Entity
@Table(name = "wsp_scrm")
public class Scrm {
	/**
	 * Database-assigned surrogate key, null until saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The sCRM-side identifier, kept apart from the surrogate id and neither unique nor required
	 * here.
	 */
	private String scrmId;

	private String customer;

	private String project;

	public Long getId() {
		return id;
	}

	public String getScrmId() {
		return scrmId;
	}

	public void setScrmId(String scrmId) {
		this.scrmId = scrmId;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}
}
