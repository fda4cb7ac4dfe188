/*
 * Maps any external entity to a resource of this class's loader named by the last segment of its
 * system ID.
 */
package com.soldetix.ice.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves external entities (DTDs) from the class path by their file name, so that parsing
 * needs no network; an entity that is not found resolves to an empty one.
 */
public class ICEXmlEntityResolver implements EntityResolver {

	/** The name of this resolver class. */
	public static final String RESOLVER = "com.soldetix.ice.util.ICEXmlEntityResolver";

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		if (systemId == null) {
			// Null tells the parser to use its default resolution.
			return null;
		}
		// Both slash and backslash count as separators: "dtd/config.dtd" gives "config.dtd", and
		// an ID with neither is used whole.
		String name = systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\')) + 1);
		InputStream in = getClass().getClassLoader().getResourceAsStream(name);
		InputSource source = in == null ? new InputSource(new StringReader("")) : new InputSource(in);
		// The original system ID is kept so relative references inside the entity resolve against
		// it.
		source.setSystemId(systemId);
		return source;
	}
}
