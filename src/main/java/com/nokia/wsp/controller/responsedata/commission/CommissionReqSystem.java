package com.nokia.wsp.controller.responsedata.commission;

/**
 * A system selected for commissioning, by id.
 */
public class CommissionReqSystem {
	public long id;
}
