package com.nokia.wsp.service.logical.commission;

import java.util.List;

/**
 * Who generated which commissioning file, for which design, release and systems.
 */
public record CommissioningFileMetaData(String userName, long planId, String planName, long designId,
		String designName, String comments, String nfmtReleaseKey, List<String> systemNames, String fullFilePath,
		long startTime) {
}
