// Stand-in for the planning engine: report operations computed from the design folder's demands, network and PLR table.
package com.nokia.eptengine.service.impl;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.nokia.eptengine.enums.EptResponseType;
import com.nokia.eptengine.eptresponse.EptReportResponse;
import com.nokia.eptengine.service.impl.DesignFolder.Demand;
import com.nokia.eptengine.service.intf.IEptEngineReportOperations;
import com.nokia.ngpt.platform.util.message.WspMessageI18nException;
import com.nokia.ngpt.platform.util.message.WspSimpleMsgI18nFormatter;

public class EptEngineReportOperationsImpl implements IEptEngineReportOperations {
	private static final String[] DEMAND_HEADER = { "Id", "Name", "Client type", "OT", "Route", "Hops" };
	private static final String[] GMPLS_HEADER = { "Id", "Name", "Route", "Hops", "OMS" };
	private final DesignFolder folder;

	public EptEngineReportOperationsImpl(DesignFolder folder) {
		this.folder = folder;
	}

	@Override
	public EptReportResponse demandReport(String file, String title, String clientType, List<String> ots, List<Long> ids) {
		return run(() -> write(file, title, rows(select(clientType, ots, ids)), DEMAND_HEADER));
	}

	@Override
	public Map<List<String>, Integer> billOfMaterials(boolean perNetworkElement, int sparePercentage) {
		Map<List<String>, Integer> bom = new TreeMap<>(Comparator.comparing(Object::toString));
		NodeList cards = folder.network().getElementsByTagName("Card");
		for (int i = 0; i < cards.getLength(); i++) {
			Element card = (Element) cards.item(i);
			String part = card.getAttribute("partNumber");
			if (!part.isEmpty()) {
				bom.merge(perNetworkElement ? List.of(networkElement(card), part) : List.of(part), 1, Integer::sum);
			}
		}
		bom.replaceAll((key, n) -> n + (n * sparePercentage + 99) / 100);
		return bom;
	}

	@Override
	public EptReportResponse bomReport(String file, boolean perNetworkElement, int sparePercentage) {
		return run(() -> {
			Map<List<String>, Integer> total = billOfMaterials(perNetworkElement, sparePercentage);
			List<Object[]> rows = billOfMaterials(perNetworkElement, 0).entrySet().stream().map(e -> {
				List<Object> row = new ArrayList<>(e.getKey());
				row.addAll(List.of(e.getValue(), total.get(e.getKey()) - e.getValue(), total.get(e.getKey())));
				return row.toArray();
			}).toList();
			String[] header = { "Network element", "Part number", "Cards", "Spares", "Total" };
			return write(file, perNetworkElement ? "BOQ" : "BOM", rows,
					perNetworkElement ? header : Arrays.copyOfRange(header, 1, header.length));
		});
	}

	@Override
	public Map<String, List<String>> resourceFormData(boolean otn) {
		Map<String, List<String>> data = new LinkedHashMap<>();
		data.put("clientTypes", folder.demands().stream().map(Demand::clientType)
				.filter(c -> otn || !c.toUpperCase(Locale.ROOT).matches("O[DT]U.*")).distinct().sorted().toList());
		data.put("otList", folder.demands().stream().map(Demand::ot).distinct().sorted().toList());
		return data;
	}

	@Override
	public EptReportResponse channelView(String file, List<Long> ids, String layer, boolean restorations) {
		return run(() -> {
			List<String> links = links();
			List<Object[]> rows = new ArrayList<>();
			String[] header;
			if ("OCH".equalsIgnoreCase(layer)) {
				Demand d = demand(ids.get(0));
				List<String> hops = hops(d);
				for (int i = 0; i < hops.size(); i++) {
					rows.add(new Object[] { i + 1, d.route().get(i), d.route().get(i + 1), links.indexOf(hops.get(i)) + 1,
							restorations ? failures(d) : null });
				}
				header = new String[] { "Hop", "From", "To", "OMS id", "Restoration failures" };
			} else if ("OMS".equalsIgnoreCase(layer)) {
				for (Long id : ids) {
					String link = link(links, id);
					for (Demand d : crossing(link)) {
						rows.add(new Object[] { id, link, d.id(), d.name(), d.clientType(), d.ot(), restorations ? failures(d) : null });
					}
				}
				header = new String[] { "OMS id", "OMS", "Demand id", "Demand", "Client type", "OT", "Restoration failures" };
			} else {
				throw badRequest("Unknown layer type " + layer);
			}
			return write(file, layer.toUpperCase(Locale.ROOT) + " channel view", rows,
					restorations ? header : Arrays.copyOf(header, header.length - 1));
		});
	}

	@Override
	public EptReportResponse gmplsReport(String file, String type, long id) {
		return run(() -> {
			List<String> links = links();
			List<Object[]> rows = new ArrayList<>();
			switch (type) {
			case "L0_GMPLS":
				return write(file, "GMPLS", gmplsRows(folder.demands()), GMPLS_HEADER);
			case "L0_NRA_SCOPE":
				String link = link(links, id);
				crossing(link).forEach(d -> rows.add(new Object[] { link, d.id(), d.name(), String.join(" - ", d.route()) }));
				return write(file, "NRA scope " + id, rows, "Failed OMS", "Demand id", "Demand", "Route");
			case "L0_NRA_SEQUENCE":
				link(links, id);
				Set<Demand> hit = new HashSet<>();
				for (int step = 1; step <= id; step++) {
					String failed = links.get(step - 1);
					for (Demand d : crossing(failed)) {
						if (hit.add(d)) {
							rows.add(new Object[] { step, failed, d.id(), d.name() });
						}
					}
				}
				return write(file, "NRA sequence " + id, rows, "Step", "Failed OMS", "Demand id", "Demand");
			default:
				throw badRequest("Unsupported GMPLS report type " + type);
			}
		});
	}

	@Override
	public EptReportResponse routedGmplsReport(String file, String source, String destination, List<Long> ids) {
		return run(() -> {
			Set<String> nodes = new HashSet<>();
			folder.demands().forEach(d -> nodes.addAll(d.route()));
			for (String node : Arrays.asList(source, destination)) {
				if (node != null && !node.isBlank() && !nodes.contains(node)) {
					throw notFound("Node", node);
				}
			}
			List<Demand> selected = select(null, null, ids).stream().filter(d -> endsAt(d, source) && endsAt(d, destination)).toList();
			EptReportResponse response = write(file, "GMPLS", gmplsRows(selected), GMPLS_HEADER);
			response.setFileNameEntityMap(Map.of(response.getFileNameAndPath(), selected.stream().map(Demand::id).toList()));
			return response;
		});
	}

	@Override
	public EptReportResponse wizardReport(String dir, String name, String clientType, List<String> ots, List<Long> ids) {
		return run(() -> {
			Map<String, List<Long>> files = new LinkedHashMap<>();
			for (Map.Entry<String, List<Demand>> group : select(clientType, ots, ids).stream()
					.collect(groupingBy(Demand::clientType, TreeMap::new, toList())).entrySet()) {
				String file = Paths.get(dir, name + "_" + group.getKey().replaceAll("[^\\w.-]", "_") + ".xlsx").toString();
				files.put(write(file, group.getKey(), rows(group.getValue()), DEMAND_HEADER).getFileNameAndPath(),
						group.getValue().stream().map(Demand::id).toList());
			}
			EptReportResponse response = new EptReportResponse(EptResponseType.Pass, files.isEmpty() ? null : dir);
			response.setFileNameEntityMap(files);
			return response;
		});
	}

	@Override
	public EptReportResponse networkOptimization(String file, List<Long> ids, String layer) {
		return run(() -> {
			List<String> links = links();
			List<Object[]> rows = new ArrayList<>();
			if ("OMS".equalsIgnoreCase(layer)) {
				for (Long id : ids) {
					String link = link(links, id);
					List<Demand> channels = crossing(link);
					rows.add(new Object[] { id, link, channels.size(), channels.stream().map(Demand::name).collect(joining(";")) });
				}
				return write(file, "OMS optimization", rows, "OMS id", "OMS", "Channels", "Demands");
			}
			if ("TRAIL".equalsIgnoreCase(layer)) {
				for (Long id : ids) {
					Demand d = demand(id);
					int hops = d.route().size() - 1;
					int shortest = shortest(d.route().get(0), d.route().get(hops));
					rows.add(new Object[] { id, d.name(), hops, shortest, hops > shortest ? "Shorter route available" : "Optimal" });
				}
				return write(file, "Trail optimization", rows, "Demand id", "Demand", "Hops", "Shortest hops", "Result");
			}
			throw badRequest("Unknown layer type " + layer);
		});
	}

	private List<Demand> select(String clientType, List<String> ots, List<Long> ids) throws WspMessageI18nException {
		List<Long> wanted = ids == null ? List.of() : ids;
		for (Long id : wanted) {
			demand(id);
		}
		return folder.demands().stream()
				.filter(d -> clientType == null || clientType.isBlank() || clientType.equalsIgnoreCase(d.clientType()))
				.filter(d -> ots == null || ots.isEmpty() || ots.contains(d.ot()))
				.filter(d -> wanted.isEmpty() || wanted.contains(d.id())).toList();
	}

	private Demand demand(Long id) throws WspMessageI18nException {
		return folder.demands().stream().filter(d -> id != null && d.id() == id).findFirst()
				.orElseThrow(() -> notFound("Demand", id));
	}

	private static List<Object[]> rows(List<Demand> demands) {
		return demands.stream().map(d -> new Object[] { d.id(), d.name(), d.clientType(), d.ot(),
				String.join(" - ", d.route()), d.route().size() - 1 }).toList();
	}

	private List<Object[]> gmplsRows(List<Demand> demands) {
		List<String> links = links();
		return demands.stream().map(d -> new Object[] { d.id(), d.name(), String.join(" - ", d.route()), d.route().size() - 1,
				hops(d).stream().map(l -> String.valueOf(links.indexOf(l) + 1)).collect(joining(";")) }).toList();
	}

	/** The links of a demand's route, in order. */
	private static List<String> hops(Demand d) {
		List<String> r = d.route();
		return IntStream.range(1, r.size()).mapToObj(i -> r.get(i - 1).compareTo(r.get(i)) < 0 ? r.get(i - 1) + "-" + r.get(i)
				: r.get(i) + "-" + r.get(i - 1)).toList();
	}

	private List<String> links() {
		return folder.demands().stream().flatMap(d -> hops(d).stream()).distinct().sorted().toList();
	}

	private static String link(List<String> links, Long id) throws WspMessageI18nException {
		if (id == null || id < 1 || id > links.size()) {
			throw notFound("OMS", id);
		}
		return links.get(id.intValue() - 1);
	}

	private List<Demand> crossing(String link) {
		return folder.demands().stream().filter(d -> hops(d).contains(link)).toList();
	}

	private static boolean endsAt(Demand d, String node) {
		return node == null || node.isBlank() || node.equals(d.route().get(0)) || node.equals(d.route().get(d.route().size() - 1));
	}

	/** Hops of the shortest path between two nodes over the links the demands use. */
	private int shortest(String from, String to) {
		Map<String, Set<String>> next = new HashMap<>();
		for (Demand d : folder.demands()) {
			for (int i = 1; i < d.route().size(); i++) {
				next.computeIfAbsent(d.route().get(i - 1), k -> new HashSet<>()).add(d.route().get(i));
				next.computeIfAbsent(d.route().get(i), k -> new HashSet<>()).add(d.route().get(i - 1));
			}
		}
		Map<String, Integer> dist = new HashMap<>(Map.of(from, 0));
		Deque<String> queue = new ArrayDeque<>(List.of(from));
		while (!queue.isEmpty() && !dist.containsKey(to)) {
			String node = queue.poll();
			for (String n : next.getOrDefault(node, Set.of())) {
				if (dist.putIfAbsent(n, dist.get(node) + 1) == null) {
					queue.add(n);
				}
			}
		}
		return dist.getOrDefault(to, 0);
	}

	/** Failures other than "none" that the PLR table holds for the demand. */
	private String failures(Demand d) {
		List<String> header = Arrays.asList(folder.plrHeader());
		int demand = header.indexOf("demand");
		int failure = header.indexOf("failure");
		return folder.plrRows().stream().filter(r -> r[demand].equals(d.name()) && !"none".equalsIgnoreCase(r[failure]))
				.map(r -> r[failure]).distinct().collect(joining(";"));
	}

	private static String networkElement(Node node) {
		for (Node n = node; n != null; n = n.getParentNode()) {
			if ("NetworkElement".equals(n.getNodeName())) {
				return ((Element) n).getAttribute("name");
			}
		}
		return "";
	}

	private static EptReportResponse write(String file, String sheet, List<Object[]> rows, String... header) throws IOException {
		Path path = Paths.get(file).toAbsolutePath().normalize();
		Files.createDirectories(path.getParent());
		if (file.endsWith(".csv")) {
			List<String> lines = new ArrayList<>(List.of(csv(header)));
			rows.forEach(r -> lines.add(csv(Arrays.copyOf(r, header.length))));
			Files.write(path, lines);
		} else {
			try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(path)) {
				Sheet s = book.createSheet(WorkbookUtil.createSafeSheetName(sheet));
				cells(s.createRow(0), header);
				for (int i = 0; i < rows.size(); i++) {
					cells(s.createRow(i + 1), Arrays.copyOf(rows.get(i), header.length));
				}
				book.write(out);
			}
		}
		return new EptReportResponse(EptResponseType.Pass, path.toString());
	}

	private static void cells(Row row, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number n) {
				row.createCell(i).setCellValue(n.doubleValue());
			} else {
				row.createCell(i).setCellValue(Objects.toString(values[i], ""));
			}
		}
	}

	private static String csv(Object[] values) {
		return Arrays.stream(values).map(v -> '"' + Objects.toString(v, "").replace("\"", "\"\"") + '"').collect(joining(","));
	}

	private static EptReportResponse run(Callable<EptReportResponse> work) {
		try {
			return work.call();
		} catch (WspMessageI18nException e) {
			return new EptReportResponse(EptResponseType.Error, e.getI18n(), e.getI18n().getParams());
		} catch (Exception e) {
			return new EptReportResponse(EptResponseType.Error, WspSimpleMsgI18nFormatter.create(e), null);
		}
	}

	private static WspMessageI18nException notFound(String entity, Object id) {
		return new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.reportEntity.notFound",
				Map.<String, Serializable>of("entity", entity, "id", String.valueOf(id))));
	}

	private static WspMessageI18nException badRequest(String message) {
		return new WspMessageI18nException(WspSimpleMsgI18nFormatter.create("err.reportRequest.badRequest",
				Map.<String, Serializable>of("message", message)));
	}
}
