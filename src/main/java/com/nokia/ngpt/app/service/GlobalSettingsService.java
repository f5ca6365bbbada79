package com.nokia.ngpt.app.service;

import com.nokia.wsp.controller.responsedata.MapOptionResponse;

/**
 * Persisted settings of this instance: the map tile layer URL.
 */
public interface GlobalSettingsService {

	/** @return the defined layer; its tileUrl is null when none is defined */
	MapOptionResponse getDefinedMapTileLayer();

	MapOptionResponse saveMapTileLayer(String tileUrl);

	void removeMapTileLayer();
}
