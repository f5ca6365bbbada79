package com.nokia.wsp.controller.responsedata;

/**
 * Map tile layer options: the tile URL template, null when none is defined.
 */
public class MapOptionResponse {

	private String tileUrl;

	public String getTileUrl() {
		return tileUrl;
	}

	public void setTileUrl(String tileUrl) {
		this.tileUrl = tileUrl;
	}
}
