package com.nokia.ngpt.app.service;

import com.nokia.ngpt.app.controller.requestdata.GlobalPreferenceRequestData;
import com.nokia.ngpt.app.model.GlobalPreference;

/**
 * The one global preference of this instance.
 */
public interface GlobalPreferenceService {

	/** Stores the preference, replacing the one held. */
	GlobalPreference createGlobalPreference(GlobalPreferenceRequestData requestData);

	/** @return the stored preference, or an empty one if none was stored */
	GlobalPreference getGlobalPreference();
}
