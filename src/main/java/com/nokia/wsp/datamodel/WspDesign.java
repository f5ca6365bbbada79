/*
 * Persists one design of a plan: its name, three lifecycle states, the lock holder, a release flag
 * and the folder the planning engine loads its network from. The plan is fetched eagerly with the
 * design, so getPlan works after the entity leaves its persistence context. Each state enum is
 * stored by its constant name, so renaming a constant stops existing rows from mapping to it.
 */
package com.nokia.wsp.datamodel;

import com.nokia.ngpt.app.model.enums.CheckoutStatus;
import com.nokia.ngpt.app.model.enums.DesignState;
import com.nokia.ngpt.app.model.enums.OperationalState;
import com.nokia.ngpt.platform.security.model.Securable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A design (branch) of a plan; its network lives in designFolderFullPath, which the planning engine loads.
 */
@Entity
@Table(name = "wsp_design")
public class WspDesign implements Securable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	@ManyToOne(fetch = FetchType.EAGER)
	private WspPlan plan;
	/**
	 * No default, so this is null until a caller sets it.
	 */
	@Enumerated(EnumType.STRING)
	private DesignState designState;
	/**
	 * New designs start as NA until checkoutDesign marks them checked out.
	 */
	@Enumerated(EnumType.STRING)
	private CheckoutStatus checkoutStatus = CheckoutStatus.NA;
	/**
	 * New designs start Ready.
	 */
	@Enumerated(EnumType.STRING)
	private OperationalState operationalState = OperationalState.Ready;
	/** User name of who holds the design locked, or null. */
	private String lockedBy;
	private boolean neReleaseManaged;
	/**
	 * When null, EptDesignInterfaceFactory.load returns any engine already cached for the design,
	 * else null, and makes no attempt to load.
	 */
	private String designFolderFullPath;

	/**
	 * Null until the design is first saved, since the database assigns it.
	 */
	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WspPlan getPlan() {
		return plan;
	}

	public void setPlan(WspPlan plan) {
		this.plan = plan;
	}

	public DesignState getDesignState() {
		return designState;
	}

	public void setDesignState(DesignState designState) {
		this.designState = designState;
	}

	public CheckoutStatus getCheckoutStatus() {
		return checkoutStatus;
	}

	public void setCheckoutStatus(CheckoutStatus checkoutStatus) {
		this.checkoutStatus = checkoutStatus;
	}

	public OperationalState getOperationalState() {
		return operationalState;
	}

	public void setOperationalState(OperationalState operationalState) {
		this.operationalState = operationalState;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public boolean isNeReleaseManaged() {
		return neReleaseManaged;
	}

	public void setNeReleaseManaged(boolean neReleaseManaged) {
		this.neReleaseManaged = neReleaseManaged;
	}

	public String getDesignFolderFullPath() {
		return designFolderFullPath;
	}

	public void setDesignFolderFullPath(String designFolderFullPath) {
		this.designFolderFullPath = designFolderFullPath;
	}
}
