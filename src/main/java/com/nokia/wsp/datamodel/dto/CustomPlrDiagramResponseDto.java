package com.nokia.wsp.datamodel.dto;

/** One point of the PLR diagram: a node along the demand's path with its power and OSNR (null when not given). */
public class CustomPlrDiagramResponseDto {
	private final String node;
	private final Double power;
	private final Double osnr;

	public CustomPlrDiagramResponseDto(String node, Double power, Double osnr) {
		this.node = node;
		this.power = power;
		this.osnr = osnr;
	}

	public String getNode() {
		return node;
	}

	public Double getPower() {
		return power;
	}

	public Double getOsnr() {
		return osnr;
	}
}
