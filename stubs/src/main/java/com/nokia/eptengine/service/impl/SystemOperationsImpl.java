// Stand-in for the planning engine: system operations, read from network.xml and demands.csv.
package com.nokia.eptengine.service.impl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lucent.ept.datamodel.SystemElement;
import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptEntityResponse;
import com.nokia.eptengine.eptresponse.EptPageResponse;
import com.nokia.eptengine.eptresponse.EptTSDelta;
import com.nokia.eptengine.service.data.WspSimplePageRequest;
import com.nokia.eptengine.service.intf.IEptEngineSystemOperations;
import com.nokia.ngpt.app.model.dto.SystemDto;

class SystemOperationsImpl implements IEptEngineSystemOperations<SystemElement> {
	private final DesignFolder folder;

	SystemOperationsImpl(DesignFolder folder) {
		this.folder = folder;
	}

	/** The System elements of network.xml. */
	static List<Element> systems(Document network) {
		return DesignFolder.elements(network.getDocumentElement(), "System");
	}

	/** The NE names of a System element, in order. */
	static List<String> nodes(Element system) {
		return DesignFolder.elements(system, "SystemNode").stream().map(n -> n.getAttribute("networkElement")).toList();
	}

	@Override
	public EptPageResponse<SystemDto> getAllCommissioningSystems(WspSimplePageRequest pageable) {
		List<SystemDto> all = systems(folder.network()).stream().map(s -> new SystemDto(Long.parseLong(s.getAttribute("id")),
				s.getAttribute("name"), s.getAttribute("neRelease"))).toList();
		return new EptPageResponse<>(all, pageable);
	}

	@Override
	public EptEntityResponse<Map<Long, String[]>> getFromAndToNeForSystem() {
		Map<Long, String[]> result = new LinkedHashMap<>();
		for (Element s : systems(folder.network())) {
			List<String> nodes = nodes(s);
			if (!nodes.isEmpty()) {
				result.put(Long.parseLong(s.getAttribute("id")), new String[] { nodes.get(0), nodes.get(nodes.size() - 1) });
			}
		}
		return new EptEntityResponse<>(EptResponseType.Pass, result);
	}

	/**
	 * Demands: a system is impacted when a hop of a given demand's route (two NEs in a row) joins two of its nodes.
	 * autoDiscovered: a system is impacted when one of its NEs holds an element marked autoDiscovered="false".
	 */
	@Override
	public EptEntityResponse<Set<String>> getImpactedSystemForDemands(List<EptTSDelta> demands, boolean autoDiscovered) {
		Document network = folder.network();
		Set<String> result = new HashSet<>();
		Set<String> newNes = new HashSet<>();
		if (autoDiscovered) {
			NodeList marked = network.getDocumentElement().getElementsByTagName("*");
			for (int i = 0; i < marked.getLength(); i++) {
				Element e = (Element) marked.item(i);
				if ("false".equals(e.getAttribute("autoDiscovered"))) {
					Element ne = e;
					while (ne != null && !"NetworkElement".equals(ne.getTagName())) {
						ne = ne.getParentNode() instanceof Element p ? p : null;
					}
					newNes.add(ne != null ? ne.getAttribute("name") : e.getAttribute("aEndNode"));
					newNes.add(ne != null ? ne.getAttribute("name") : e.getAttribute("zEndNode"));
				}
			}
		}
		Set<Long> ids = new HashSet<>();
		if (demands != null) {
			demands.forEach(d -> ids.add(d.getDemandId()));
		}
		for (Element s : systems(network)) {
			List<String> nodes = nodes(s);
			boolean impacted = nodes.stream().anyMatch(newNes::contains);
			for (DesignFolder.Demand d : folder.demands()) {
				for (int i = 1; ids.contains(d.id()) && i < d.route().size(); i++) {
					impacted |= nodes.contains(d.route().get(i - 1)) && nodes.contains(d.route().get(i));
				}
			}
			if (impacted) {
				result.add(s.getAttribute("name"));
			}
		}
		return new EptEntityResponse<>(EptResponseType.Pass, result);
	}
}
