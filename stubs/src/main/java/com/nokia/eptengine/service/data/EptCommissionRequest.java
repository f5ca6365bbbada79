// Stand-in for the planning engine: a request to write a commissioning file.
package com.nokia.eptengine.service.data;

import java.util.List;

import com.nokia.ngpt.app.model.dto.SystemDto;

/** The file holds the systems for the release and records the NE attribute that identifies NEs ("name" or "userLabel"). */
public class EptCommissionRequest {
	private final String nfmtReleaseKey;
	private final List<SystemDto> systems;
	private final String neIdentifier;
	private boolean delta;

	public EptCommissionRequest(String nfmtReleaseKey, List<SystemDto> systems, String designName, String branchName,
			String planName, boolean adtExpressTargetPower, String neIdentifier) {
		this.nfmtReleaseKey = nfmtReleaseKey;
		this.systems = systems;
		this.neIdentifier = neIdentifier;
	}

	public EptCommissionRequest(String nfmtReleaseKey, List<SystemDto> systems, String designName,
			boolean adtExpressTargetPower, String neIdentifier) {
		this(nfmtReleaseKey, systems, designName, designName, null, adtExpressTargetPower, neIdentifier);
	}

	public String getNfmtReleaseKey() {
		return nfmtReleaseKey;
	}

	public List<SystemDto> getSystems() {
		return systems;
	}

	public String getNeIdentifier() {
		return neIdentifier;
	}

	public boolean isDelta() {
		return delta;
	}

	public void setDelta(boolean delta) {
		this.delta = delta;
	}
}
