/*
 * Bean for one group: the loader trims its identifier and name, and the SourcesData is created
 * with the group, so getSources() never returns null and can be filled in place.
 */
package com.soldetix.muse.proxy.application.sources.model;

/**
 * One sources group: the sources an authentication group may open.
 */
public class SourcesGroupData {

	private String identifier = null;

	private String name = null;

	/** the sources of this group, in the order the group lists them **/
	private SourcesData sources = new SourcesData();

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SourcesData getSources() {
		return sources;
	}
}
