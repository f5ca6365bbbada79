// Stand-in for the planning engine: the global solution matrix.
package com.lucent.ept.datamodel;

import java.util.List;

public final class SolutionMatrix {
	private static final SolutionMatrix INSTANCE = new SolutionMatrix();

	public static SolutionMatrix getInstance() {
		return INSTANCE;
	}

	/** The stand-in models no installation sites. */
	public List<EptEntity> getSitesList() {
		return List.of();
	}
}
