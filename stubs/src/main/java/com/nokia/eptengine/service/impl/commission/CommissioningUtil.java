// Stand-in for the planning engine: commissioning helpers.
package com.nokia.eptengine.service.impl.commission;

import java.util.List;

import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.wsp.controller.responsedata.commission.CommissionReqSystem;

public final class CommissioningUtil {

	private CommissioningUtil() {
	}

	/** The design's systems that the request selects (by id). */
	public static List<SystemDto> systemRequestToSystemDtos(List<CommissionReqSystem> selected, List<SystemDto> systems) {
		return systems.stream().filter(s -> selected.stream().anyMatch(r -> r.id == s.getId())).toList();
	}

	public static List<String> getSystemNameFromSelectedSystem(List<SystemDto> systems) {
		return systems == null ? List.of() : systems.stream().map(SystemDto::getName).toList();
	}
}
