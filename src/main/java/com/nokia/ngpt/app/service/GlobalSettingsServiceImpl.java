/*
 * Stores the map tile layer URL as one GlobalSetting row under MAP_TILE_LAYER. Saving replaces
 * that row, reading fills the response only when the row exists, and removing deletes it.
 */
package com.nokia.ngpt.app.service;

import com.nokia.ngpt.app.model.GlobalSetting;
import com.nokia.ngpt.app.repository.GlobalSettingRepository;
import com.nokia.wsp.controller.responsedata.MapOptionResponse;

import org.springframework.stereotype.Service;

/**
 * GlobalSettingsService over the setting repository.
 */
@Service
public class GlobalSettingsServiceImpl implements GlobalSettingsService {

	static final String MAP_TILE_LAYER = "map.tileLayerUrl";

	private final GlobalSettingRepository repository;

	public GlobalSettingsServiceImpl(GlobalSettingRepository repository) {
		this.repository = repository;
	}

	@Override
	public MapOptionResponse getDefinedMapTileLayer() {
		MapOptionResponse response = new MapOptionResponse();
		repository.findById(MAP_TILE_LAYER).ifPresent(setting -> response.setTileUrl(setting.getSettingValue()));
		return response;
	}

	@Override
	public MapOptionResponse saveMapTileLayer(String tileUrl) {
		// Reads the setting back after saving, so the response shows what the repository now
		// holds.
		repository.save(new GlobalSetting(MAP_TILE_LAYER, tileUrl));
		return getDefinedMapTileLayer();
	}

	@Override
	public void removeMapTileLayer() {
		repository.deleteById(MAP_TILE_LAYER);
	}
}
