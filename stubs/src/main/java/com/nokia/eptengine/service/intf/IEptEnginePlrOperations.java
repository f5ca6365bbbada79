// Stand-in for the planning engine: PLR (power level) operations of one design.
package com.nokia.eptengine.service.intf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nokia.eptengine.eptresponse.EptReportResponse;

/** The design's PLR table (plr.csv): one row per demand, transparent link, failure, direction and node. */
public interface IEptEnginePlrOperations {
	/** The columns that locate a row, in order. */
	List<String> PLR_KEYS = List.of("demand", "transparentLink", "failure", "direction", "node");

	/** The columns of the PLR files the engine writes, grouped by sheet. */
	static Map<String, List<String>> plrColumns() {
		Map<String, List<String>> columns = new LinkedHashMap<>();
		columns.put("Path", PLR_KEYS);
		columns.put("Levels", List.of("power", "osnr"));
		return columns;
	}

	/** Writes the PLR rows of the given demands (null: all) to the CSV file, in the plrColumns() order. */
	EptReportResponse writePlr(String file, List<Long> demandIds);

	/** Each demand's name, in demands.csv order, to whether the PLR table holds rows for it. */
	Map<String, Boolean> trails();
}
