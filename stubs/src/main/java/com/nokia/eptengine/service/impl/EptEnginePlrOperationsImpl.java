// Stand-in for the planning engine: PLR operations computed from the design folder's demands and PLR table.
package com.nokia.eptengine.service.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.service.impl.DesignFolder.Demand;
import com.nokia.eptengine.service.intf.IEptEnginePlrOperations;
import com.nokia.ngpt.platform.util.message.WspMessageI18nDesignMgrFormatter;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;

public class EptEnginePlrOperationsImpl implements IEptEnginePlrOperations {
	private final DesignFolder folder;

	public EptEnginePlrOperationsImpl(DesignFolder folder) {
		this.folder = folder;
	}

	@Override
	public EptReportResponse writePlr(String file, List<Long> demandIds) {
		Set<String> names = null;
		if (demandIds != null) {
			Map<Long, String> byId = folder.demands().stream().collect(Collectors.toMap(Demand::id, Demand::name));
			names = new HashSet<>();
			for (Long id : demandIds) {
				if (!byId.containsKey(id)) {
					return new EptReportResponse(EptResponseType.Error, WspSimpleMsgI18nFormatter.create(
							"err.reportEntity.notFound", Map.of("entity", "Demand", "id", String.valueOf(id))), null);
				}
				names.add(byId.get(id));
			}
		}
		List<String> header = Arrays.asList(folder.plrHeader());
		List<String> columns = IEptEnginePlrOperations.plrColumns().values().stream().flatMap(List::stream).toList();
		int[] index = columns.stream().mapToInt(header::indexOf).toArray();
		int demand = header.indexOf(PLR_KEYS.get(0));
		StringBuilder csv = new StringBuilder(String.join(",", columns)).append('\n');
		for (String[] row : folder.plrRows()) {
			if (names == null || demand >= 0 && names.contains(row[demand])) {
				csv.append(Arrays.stream(index).mapToObj(i -> i < 0 || i >= row.length ? "" : row[i])
						.collect(Collectors.joining(","))).append('\n');
			}
		}
		try {
			Files.writeString(Path.of(file), csv);
		} catch (IOException e) {
			return new EptReportResponse(EptResponseType.Error, WspMessageI18nDesignMgrFormatter
					.messageWithParams("err.customPlr.export.internalError", e.getMessage()), null);
		}
		return new EptReportResponse(EptResponseType.Pass, file);
	}

	@Override
	public Map<String, Boolean> trails() {
		int demand = Arrays.asList(folder.plrHeader()).indexOf(PLR_KEYS.get(0));
		Set<String> withPlr = folder.plrRows().stream().filter(r -> demand >= 0).map(r -> r[demand])
				.collect(Collectors.toSet());
		Map<String, Boolean> trails = new LinkedHashMap<>();
		folder.demands().forEach(d -> trails.put(d.name(), withPlr.contains(d.name())));
		return trails;
	}
}
