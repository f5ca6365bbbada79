// Stand-in for the planning engine: a demand's PLR choices (transparent links, failures, directions) and their file.
package com.lucent.ept.plr;

import java.util.LinkedHashSet;
import java.util.Set;

public class DemandPLRData {
	private final Set<String> transparentLinks = new LinkedHashSet<>();
	private final Set<String> failures = new LinkedHashSet<>();
	private final Set<String> directions = new LinkedHashSet<>();
	private String plrFilePath;

	public Set<String> getTransparentLinks() {
		return transparentLinks;
	}

	public Set<String> getFailures() {
		return failures;
	}

	public Set<String> getDirections() {
		return directions;
	}

	public String getPlrFilePath() {
		return plrFilePath;
	}

	public void setPlrFilePath(String plrFilePath) {
		this.plrFilePath = plrFilePath;
	}
}
