/*
 * Builds a DocumentBuilderFactory that rejects any document carrying a DOCTYPE and blocks external
 * DTD and schema access. Each call returns a new factory, so callers do not share parser
 * configuration.
 */
package com.nokia.ngpt.platform.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML parsing hardened against external entities and DOCTYPEs (XXE). The factory is not namespace aware.
 */
public final class SecureXmlParseSupport {

	private SecureXmlParseSupport() {
	}

	public static DocumentBuilderFactory newHardenedDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A parse fails on any DOCTYPE, so entity declarations are never read. setFeature throws
		// ParserConfigurationException if the underlying parser does not support the feature.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		// XInclude is off and entity references are not expanded. Both are further guards on top
		// of the DOCTYPE ban.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
