package com.soldetix.muse.proxy.util;

/**
 * One marker of a rewritten URL: its type, the input fields its value is taken from, its name in
 * the URL and, once known, its value.
 */
public class RewritingProxyMarkerData {

	public RewritingProxyMarkerType markerType;

	public String[] inputFieldNames;

	public String markerName;

	public String markerValue;

	public RewritingProxyMarkerData(RewritingProxyMarkerType markerType, String[] inputFieldNames, String markerName) {
		this(markerType, inputFieldNames, markerName, null);
	}

	public RewritingProxyMarkerData(RewritingProxyMarkerType markerType, String[] inputFieldNames, String markerName, String markerValue) {
		this.markerType = markerType;
		this.inputFieldNames = inputFieldNames;
		this.markerName = markerName;
		this.markerValue = markerValue;
	}
}
