package com.nokia.wsp.controller.responsedata.commission;

import java.util.List;

/**
 * A generated commissioning file, as logged by its metadata.
 */
public record CommissionLogDetails(String userName, String planName, String designName, String comments,
		String nfmtReleaseKey, List<String> systemNames, String filePath, long startTime) {
}
