package com.nokia.wsp.controller.responsedata.commission;

import java.util.List;

/**
 * A request to generate a commissioning file; neIdentifier "SID" names NEs by name, else by user label.
 */
public class CommissionRequest {
	public List<CommissionReqSystem> selectedSystems;
	public String eptNfmtReleaseKey;
	public String neIdentifier;
	public boolean adtExpressTargetPower;
	public String fileName;
}
