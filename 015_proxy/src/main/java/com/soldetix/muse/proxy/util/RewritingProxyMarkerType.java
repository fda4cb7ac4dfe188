package com.soldetix.muse.proxy.util;

/**
 * The kind of value a rewriting proxy marker carries.
 */
public enum RewritingProxyMarkerType {
	STRING, HOST, NUMBER, URL
}
