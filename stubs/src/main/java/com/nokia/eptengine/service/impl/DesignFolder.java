// Stand-in for the planning engine: reader of a design folder (network.xml, demands.csv, plr.csv).
package com.nokia.eptengine.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.nokia.ngpt.platform.util.SecureXmlParseSupport;

/** Parses the design's files on first use. */
public class DesignFolder {
	/** A demand (trail) of demands.csv; route = the NE names it passes, in order. */
	public record Demand(long id, String name, String clientType, String ot, List<String> route) {
	}

	private final Path folder;
	private Document network;
	private List<Demand> demands;
	private List<String[]> plr;

	public DesignFolder(Path folder) {
		this.folder = folder;
	}

	public Path folder() {
		return folder;
	}

	/** A copy of network.xml that the caller may change; IllegalStateException when it cannot be read. */
	public synchronized Document network() {
		if (network == null) {
			network = parse(folder.resolve("network.xml").toFile());
		}
		return (Document) network.cloneNode(true);
	}

	public synchronized List<Demand> demands() {
		if (demands == null) {
			demands = rows("demands.csv").stream().skip(1).map(r -> new Demand(Long.parseLong(r[0].trim()), r[1], r[2],
					r[3], r.length > 4 && !r[4].isBlank() ? List.of(r[4].trim().split(";")) : List.of())).toList();
		}
		return demands;
	}

	public String[] plrHeader() {
		List<String[]> all = plr();
		return all.isEmpty() ? new String[0] : all.get(0);
	}

	public List<String[]> plrRows() {
		List<String[]> all = plr();
		return all.isEmpty() ? all : all.subList(1, all.size());
	}

	private synchronized List<String[]> plr() {
		if (plr == null) {
			plr = rows("plr.csv");
		}
		return plr;
	}

	private List<String[]> rows(String file) {
		Path path = folder.resolve(file);
		if (!Files.exists(path)) {
			return List.of();
		}
		try (Stream<String> lines = Files.lines(path)) {
			return lines.filter(l -> !l.isBlank()).map(l -> l.split(",", -1)).toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Parses an XML file with the hardened parser. */
	public static Document parse(File file) {
		try {
			return SecureXmlParseSupport.newHardenedDocumentBuilderFactory().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	/** Writes the document as is (no indentation). */
	public static void write(Document doc, Path file) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file.toFile()));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	/** The element children of the node with the given tag (every tag when null). */
	public static List<Element> elements(Node parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && (tag == null || tag.equals(e.getTagName()))) {
				result.add(e);
			}
		}
		return result;
	}
}
