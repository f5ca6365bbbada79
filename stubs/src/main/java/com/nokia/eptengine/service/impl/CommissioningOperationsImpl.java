// Stand-in for the planning engine: commissioning operations and the file-writing actions, from network.xml.
package com.nokia.eptengine.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.util.FileSystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.nokia.eptengine.enums.EptActionType;
import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptEntityResponse;
import com.nokia.eptengine.eptresponse.EptResponse;
import com.nokia.eptengine.service.data.EptCommissionRequest;
import com.nokia.eptengine.service.intf.IEptEngineCommissioningOperations;
import com.nokia.eptengine.service.intf.IEptEngineSyncActions;
import com.nokia.ngpt.app.model.dto.CommonSyncActionRequestData;
import com.nokia.ngpt.app.model.dto.SystemDto;
import com.nokia.wsp.controller.responsedata.commission.CommissionLogDetails;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.service.logical.commission.CommissioningFileMetaData;

class CommissioningOperationsImpl implements IEptEngineCommissioningOperations, IEptEngineSyncActions {
	/** Network manager release (newest first) to the NE releases it can commission. */
	private static final Map<String, List<String>> SUPPORTED = new LinkedHashMap<>();
	static {
		SUPPORTED.put("25.6", List.of("24.0", "25.0"));
		SUPPORTED.put("24.12", List.of("23.0", "24.0"));
		SUPPORTED.put("23.12", List.of("22.0", "23.0"));
	}
	private static final List<String> SCHEMA_ORDER = List.of("ClusterFarEndNode", "Shelf", "AddDropBlock", "Card", "Port",
			"InternalTopology", "NetworkElement", "ExternalTopology", "ClusterTopology", "System", "SystemNode",
			"InterchangeableCardGroups");
	private static final String METADATA = "commissioning.properties";

	private final WspDesign design;
	private final DesignFolder folder;

	CommissioningOperationsImpl(WspDesign design, DesignFolder folder) {
		this.design = design;
		this.folder = folder;
	}

	@Override
	public EptEntityResponse<List<String>> getInCompatibleNERelease(String nfmtReleaseKey) {
		List<String> supported = SUPPORTED.getOrDefault(nfmtReleaseKey, List.of());
		return new EptEntityResponse<>(EptResponseType.Pass, SUPPORTED.values().stream().flatMap(List::stream).distinct()
				.filter(r -> !supported.contains(r)).toList());
	}

	@Override
	public EptEntityResponse<List<String>> getNFMTVersions() {
		return new EptEntityResponse<>(EptResponseType.Pass, List.copyOf(SUPPORTED.keySet()));
	}

	/** Writes the metadata as commissioning.properties in the folder of the file (or in the folder given). */
	@Override
	public EptResponse writeCommissioningFileMetadata(CommissioningFileMetaData m, String fullFilePath) {
		Path path = Path.of(fullFilePath);
		Properties p = new Properties();
		p.setProperty("userName", Objects.toString(m.userName(), ""));
		p.setProperty("planId", String.valueOf(m.planId()));
		p.setProperty("planName", Objects.toString(m.planName(), ""));
		p.setProperty("designId", String.valueOf(m.designId()));
		p.setProperty("designName", Objects.toString(m.designName(), ""));
		p.setProperty("comments", Objects.toString(m.comments(), ""));
		p.setProperty("nfmtReleaseKey", Objects.toString(m.nfmtReleaseKey(), ""));
		p.setProperty("systemNames", m.systemNames() == null ? "" : String.join(",", m.systemNames()));
		p.setProperty("filePath", fullFilePath);
		p.setProperty("startTime", String.valueOf(m.startTime()));
		try (OutputStream out = Files.newOutputStream((Files.isDirectory(path) ? path : path.getParent()).resolve(METADATA))) {
			p.store(out, null);
			return new EptResponse(EptResponseType.Pass);
		} catch (IOException e) {
			return EptResponse.error(new EptResponse(EptResponseType.Error), e.getMessage());
		}
	}

	@Override
	public EptResponse deleteCommissioningFile(String folderName) {
		try {
			FileSystemUtils.deleteRecursively(Path.of(folderName));
			return new EptResponse(EptResponseType.Pass);
		} catch (IOException e) {
			return EptResponse.error(new EptResponse(EptResponseType.Error), e.getMessage());
		}
	}

	/** The commissioning metadata under the design folder of this design and plan, matching name and comments. */
	@Override
	public EptEntityResponse<List<CommissionLogDetails>> getDesignForSearch(String designName, long planId, long designId,
			String comments) {
		try (Stream<Path> files = Files.walk(folder.folder())) {
			List<CommissionLogDetails> result = files.filter(f -> f.endsWith(METADATA)).map(CommissioningOperationsImpl::load)
					.filter(p -> p.getProperty("designId").equals(String.valueOf(designId))
							&& p.getProperty("planId").equals(String.valueOf(planId))
							&& contains(p.getProperty("designName"), designName) && contains(p.getProperty("comments"), comments))
					.map(p -> new CommissionLogDetails(p.getProperty("userName"), p.getProperty("planName"),
							p.getProperty("designName"), p.getProperty("comments"), p.getProperty("nfmtReleaseKey"),
							Arrays.asList(p.getProperty("systemNames").split(",")), p.getProperty("filePath"),
							Long.parseLong(p.getProperty("startTime"))))
					.sorted(Comparator.comparingLong(CommissionLogDetails::startTime)).toList();
			return new EptEntityResponse<>(EptResponseType.Pass, result);
		} catch (IOException | UncheckedIOException e) {
			return EptResponse.error(new EptEntityResponse<>(EptResponseType.Error, null), e.getMessage());
		}
	}

	private static boolean contains(String value, String part) {
		return value.toLowerCase().contains(part.toLowerCase());
	}

	private static Properties load(Path file) {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}

	/** Sorts the children of every element into the schema's order and writes the file back. */
	@Override
	public EptResponse rewriteCommissioningFileInSchemaOrder(String filePath) {
		try {
			Document doc = DesignFolder.parse(new File(filePath));
			sort(doc.getDocumentElement());
			DesignFolder.write(doc, Path.of(filePath));
			return new EptResponse(EptResponseType.Pass);
		} catch (IllegalStateException e) {
			return EptResponse.error(new EptResponse(EptResponseType.Error), e.getMessage());
		}
	}

	private static void sort(Element element) {
		List<Element> children = new ArrayList<>(DesignFolder.elements(element, null));
		if (children.isEmpty()) {
			return;
		}
		children.forEach(CommissioningOperationsImpl::sort);
		// tags the schema does not name (indexOf -1) go last
		children.sort(Comparator.comparingInt(c -> SCHEMA_ORDER.indexOf(c.getTagName()) & Integer.MAX_VALUE));
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
		children.forEach(element::appendChild);
	}

	/** Writes {@code <reportName>.xls}: per system its network elements' cards (power), ports (power offset) or ends (GMPLS). */
	@Override
	public EptResponse performSyncActions(EptActionType actionType, CommonSyncActionRequestData request) {
		Document network = folder.network();
		Map<String, Element> nes = DesignFolder.elements(network.getDocumentElement(), "NetworkElement").stream()
				.collect(Collectors.toMap(ne -> ne.getAttribute("name"), ne -> ne, (a, b) -> a));
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			Sheet sheet = workbook.createSheet(request.getReportName());
			row(sheet, "Design", design.getName(), "Branch", request.getParams() == null ? "" : request.getParams().get("branch"));
			switch (actionType) {
			case gmplsCommissioningAction -> row(sheet, "System", "NE Release", "From NE", "To NE", "Network Elements");
			case powerOffsetCommissioningAction -> row(sheet, "System", "Network Element", "Card", "Port");
			default -> row(sheet, "System", "Network Element", "User Label", "Card", "Part Number");
			}
			for (Element system : SystemOperationsImpl.systems(network)) {
				String name = system.getAttribute("name");
				List<String> nodes = SystemOperationsImpl.nodes(system);
				if (actionType == EptActionType.gmplsCommissioningAction) {
					row(sheet, name, system.getAttribute("neRelease"), nodes.isEmpty() ? "" : nodes.get(0),
							nodes.isEmpty() ? "" : nodes.get(nodes.size() - 1), String.join(" - ", nodes));
					continue;
				}
				for (String node : nodes) {
					Element ne = nes.get(node);
					NodeList cards = ne == null ? null : ne.getElementsByTagName("Card");
					for (int i = 0; cards != null && i < cards.getLength(); i++) {
						Element card = (Element) cards.item(i);
						if (actionType == EptActionType.powerCommissioningAction) {
							row(sheet, name, node, ne.getAttribute("userLabel"), card.getAttribute("slot"), card.getAttribute("partNumber"));
						}
						for (Element port : actionType == EptActionType.powerOffsetCommissioningAction
								? DesignFolder.elements(card, "Port") : List.<Element>of()) {
							row(sheet, name, node, card.getAttribute("slot"), port.getAttribute("portNum"));
						}
					}
				}
			}
			Path dir = Files.createDirectories(Path.of(request.getOutputDirectory()));
			try (OutputStream out = Files.newOutputStream(dir.resolve(request.getReportName() + ".xls"))) {
				workbook.write(out);
			}
			return new EptResponse(EptResponseType.Pass);
		} catch (IOException e) {
			return EptResponse.error(new EptResponse(EptResponseType.Error), e.getMessage());
		}
	}

	private static void row(Sheet sheet, String... values) {
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	/** The network.xml part of the request's systems: their NEs, topologies between them, and the card groups. */
	@Override
	public EptResponse performSaveCommissionFileSyncActions(String filePath, boolean flowThrough, boolean autoDiscovered,
			EptCommissionRequest request) {
		try {
			Document doc = folder.network();
			Element root = doc.getDocumentElement();
			Set<String> names = request.getSystems().stream().map(SystemDto::getName).collect(Collectors.toSet());
			Set<String> nes = new HashSet<>();
			for (Element e : DesignFolder.elements(root, "System")) {
				if (names.contains(e.getAttribute("name"))) {
					nes.addAll(SystemOperationsImpl.nodes(e));
				}
			}
			if (nes.isEmpty()) {
				return EptResponse.error(new EptEntityResponse<String>(EptResponseType.Error, null), "No systems to commission");
			}
			for (Element e : DesignFolder.elements(root, null)) {
				boolean keep = switch (e.getTagName()) {
				case "System" -> names.contains(e.getAttribute("name"));
				case "NetworkElement" -> nes.contains(e.getAttribute("name"));
				case "ExternalTopology", "ClusterTopology" -> nes.contains(e.getAttribute("aEndNode"))
						&& nes.contains(e.getAttribute("zEndNode"));
				default -> true;
				};
				if (!keep) {
					root.removeChild(e);
				}
			}
			strip(root, autoDiscovered);
			root.setAttribute("nfmtRelease", request.getNfmtReleaseKey());
			root.setAttribute("neIdentifier", request.getNeIdentifier());
			Path file = filePath != null ? Files.createDirectories(Path.of(filePath)).resolve("Commission-all.xml")
					: Files.createTempDirectory(Files.createDirectories(folder.folder().resolve("Commissioning")), "commission-")
							.resolve(request.isDelta() ? "Commission-delta.xml" : "Commission-full.xml");
			DesignFolder.write(doc, file);
			return new EptEntityResponse<>(EptResponseType.Pass, file.toAbsolutePath().toString());
		} catch (IOException | RuntimeException e) {
			return EptResponse.error(new EptEntityResponse<String>(EptResponseType.Error, null), e.getMessage());
		}
	}

	/** Drops whitespace-only text and, unless kept, the autoDiscovered marks. */
	private static void strip(Node node, boolean keepMarks) {
		for (Node child = node.getFirstChild(), next; child != null; child = next) {
			next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
				node.removeChild(child);
			} else if (child instanceof Element e) {
				if (!keepMarks) {
					e.removeAttribute("autoDiscovered");
				}
				strip(e, keepMarks);
			}
		}
	}
}
