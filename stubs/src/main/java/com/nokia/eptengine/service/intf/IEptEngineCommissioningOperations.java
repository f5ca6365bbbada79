// Stand-in for the planning engine: commissioning operations.
package com.nokia.eptengine.service.intf;

import java.util.List;

import com.nokia.eptengine.eptresponse.EptEntityResponse;
import com.nokia.eptengine.eptresponse.EptResponse;
import com.nokia.wsp.controller.responsedata.commission.CommissionLogDetails;
import com.nokia.wsp.service.logical.commission.CommissioningFileMetaData;

public interface IEptEngineCommissioningOperations {
	/** NE releases the given network manager release cannot commission. */
	EptEntityResponse<List<String>> getInCompatibleNERelease(String nfmtReleaseKey);

	/** Supported network manager releases, newest first. */
	EptEntityResponse<List<String>> getNFMTVersions();

	EptResponse writeCommissioningFileMetadata(CommissioningFileMetaData metadata, String fullFilePath);

	EptResponse deleteCommissioningFile(String folderName);

	EptEntityResponse<List<CommissionLogDetails>> getDesignForSearch(String designName, long planId, long designId,
			String comments);

	EptResponse rewriteCommissioningFileInSchemaOrder(String filePath);
}
