// Stand-in for the planning engine: operations on the systems of a design.
package com.nokia.eptengine.service.intf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nokia.eptengine.eptresponse.EptEntityResponse;
import com.nokia.eptengine.eptresponse.EptPageResponse;
import com.nokia.eptengine.eptresponse.EptTSDelta;
import com.nokia.eptengine.service.data.WspSimplePageRequest;
import com.nokia.ngpt.app.model.dto.SystemDto;

public interface IEptEngineSystemOperations<T> {
	EptPageResponse<SystemDto> getAllCommissioningSystems(WspSimplePageRequest pageable);

	/** System id to its first and last network element. */
	EptEntityResponse<Map<Long, String[]>> getFromAndToNeForSystem();

	/** Names of the systems the demands run through, or (autoDiscovered) that hold new, planned elements. */
	EptEntityResponse<Set<String>> getImpactedSystemForDemands(List<EptTSDelta> demands, boolean autoDiscovered);
}
