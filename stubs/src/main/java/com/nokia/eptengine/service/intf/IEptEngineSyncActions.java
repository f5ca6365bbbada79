// Stand-in for the planning engine: synchronous actions that write files.
package com.nokia.eptengine.service.intf;

import com.nokia.eptengine.enums.EptActionType;
import com.nokia.eptengine.eptresponse.EptResponse;
import com.nokia.eptengine.service.data.EptCommissionRequest;
import com.nokia.ngpt.app.model.dto.CommonSyncActionRequestData;

public interface IEptEngineSyncActions {
	/** Writes the report of the action as {@code <reportName>.xls} in the request's output directory. */
	EptResponse performSyncActions(EptActionType actionType, CommonSyncActionRequestData request);

	/**
	 * Writes the commissioning XML of the request's systems: to {@code <filePath>/Commission-all.xml} when a folder is
	 * given, else to a new folder of the design (the entity is then the file path). autoDiscovered keeps the
	 * autoDiscovered marks.
	 */
	EptResponse performSaveCommissionFileSyncActions(String filePath, boolean flowThrough, boolean autoDiscovered,
			EptCommissionRequest request);
}
