// Stand-in for the planning engine: a trail/service added in a design (by demand id).
package com.nokia.eptengine.eptresponse;

public class EptTSDelta {
	private final long demandId;

	public EptTSDelta(long demandId) {
		this.demandId = demandId;
	}

	public long getDemandId() {
		return demandId;
	}
}
