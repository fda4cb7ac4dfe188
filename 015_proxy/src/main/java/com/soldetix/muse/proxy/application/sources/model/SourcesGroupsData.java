/*
 * A growable list of the sources groups; a handler appends each group with addGroup and readers
 * get the same live list from getGroups.
 */
package com.soldetix.muse.proxy.application.sources.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sources groups filled by a sources groups handler.
 */
public class SourcesGroupsData {

	private List<SourcesGroupData> groups = new ArrayList<SourcesGroupData>();

	public List<SourcesGroupData> getGroups() {
		return groups;
	}

	public void addGroup(SourcesGroupData sourcesGroupData) {
		groups.add(sourcesGroupData);
	}
}
