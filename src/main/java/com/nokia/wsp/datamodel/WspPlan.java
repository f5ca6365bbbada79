/*
 * Persists a network plan: a database-assigned id, null until saved, and a name. Designs point to
 * their plan through WspDesign.plan; the plan keeps no list of them.
 */
package com.nokia.wsp.datamodel;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A network plan; it holds designs.
 */
@Entity
@Table(name = "wsp_plan")
public class WspPlan {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
