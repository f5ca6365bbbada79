package com.nokia.wsp.service;

import com.nokia.wsp.datamodel.WspDesign;

/**
 * Designs of the database.
 */
public interface DesignService {
	/** The design; EntityNotFoundException when there is none with this id. */
	WspDesign getDesignById(long designId);

	/** Marks the design checked out, and locked by the current user when lock is set. */
	WspDesign checkoutDesign(long designId, boolean lock);
}
