package com.nokia.wsp.controller.requestdata;

/**
 * Delta commissioning between a base (reference) design branch and a target (new) one.
 */
public class DeltaCommissioningRequest {
	private long baseDesignBranchId;
	private long targetDesignBranchId;

	public long getBaseDesignBranchId() {
		return baseDesignBranchId;
	}

	public void setBaseDesignBranchId(long baseDesignBranchId) {
		this.baseDesignBranchId = baseDesignBranchId;
	}

	public long getTargetDesignBranchId() {
		return targetDesignBranchId;
	}

	public void setTargetDesignBranchId(long targetDesignBranchId) {
		this.targetDesignBranchId = targetDesignBranchId;
	}
}
