/*
 * Mutable container shared by the sources and groups loaders. The getters hand out the live lists,
 * which the loaders append to directly. SourcesGroupsHandlerXml copies the areas, default area and
 * forms from the full list into each group's instance.
 */
package com.soldetix.muse.proxy.application.sources.model;

import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.IPRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The sources of an application (or of one sources group) with the values the sources page
 * shows beside them.
 */
public class SourcesData {

	/** the sources, in configuration order **/
	private List<SourceData> sourcesList = new ArrayList<SourceData>();

	/** the areas the sources page offers **/
	private List<String> areas = new ArrayList<String>();

	/**
	 * Null when the AREAS element is missing or its default attribute is empty.
	 */
	private String defaultArea = null;

	private String categoryForm = null;

	private String mainForm = null;

	/** pairs of source URL pattern and the client IP rules that are redirected for it **/
	private List<Pair<String, List<IPRule>>> ipRedirects = new ArrayList<Pair<String, List<IPRule>>>();

	public List<SourceData> getSourcesList() {
		return sourcesList;
	}

	/**
	 * There is no duplicate check, so the same source can be added twice.
	 */
	public void addSource(SourceData sourceData) {
		sourcesList.add(sourceData);
	}

	public List<String> getAreas() {
		return areas;
	}

	public String getDefaultArea() {
		return defaultArea;
	}

	public void setDefaultArea(String defaultArea) {
		this.defaultArea = defaultArea;
	}

	public String getCategoryForm() {
		return categoryForm;
	}

	public void setCategoryForm(String categoryForm) {
		this.categoryForm = categoryForm;
	}

	public String getMainForm() {
		return mainForm;
	}

	public void setMainForm(String mainForm) {
		this.mainForm = mainForm;
	}

	/**
	 * Empty unless the sources were loaded with REDIRECTS set to the String "true".
	 */
	public List<Pair<String, List<IPRule>>> getIpRedirects() {
		return ipRedirects;
	}
}
