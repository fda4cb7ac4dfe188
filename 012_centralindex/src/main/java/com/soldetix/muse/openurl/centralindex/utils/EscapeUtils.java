/*
 * Thin wrappers around SolrJ escaping; both methods give the same result.
 */
package com.soldetix.muse.openurl.centralindex.utils;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Escapes user text before it is put into a Solr query.
 */
public class EscapeUtils {

	public static String escapeQueryChars(String value) {
		// Puts a backslash before Solr query syntax characters and whitespace.
		return ClientUtils.escapeQueryChars(value);
	}

	public static String escapeSolrQueryChars(String value) {
		return escapeQueryChars(value);
	}
}
