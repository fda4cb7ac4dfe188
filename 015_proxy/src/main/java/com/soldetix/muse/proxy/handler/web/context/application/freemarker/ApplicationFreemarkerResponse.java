/*
 * A plain data holder with no logic of its own: a handler fills it through the setters, and the
 * application template then reads the values back through the getters. Nothing here checks or
 * converts a value. The paging and sorting settings are kept as the strings they were given, and
 * both counts stay as plain ints.
 */
package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The "response" variable of the application FreeMarker pages: the error of a failed login and the
 * page of the sources list with its interface options, order and paging.
 */
public class ApplicationFreemarkerResponse extends FreemarkerResponse {

	/**
	 * Starts as an empty list, so a page rendered before setSourcesList still iterates over
	 * nothing instead of meeting null.
	 */
	private List<SourceData> sourcesList = new ArrayList<SourceData>();
	/**
	 * Both counts stay 0 until they are set, and nothing here keeps the filtered count at or below
	 * this one. For example, 40 listed sources with 12 matching the name filter give 40 here and
	 * 12 in the field below.
	 */
	private int sourceRecordsNumber = 0;
	private int filteredSourceRecordsNumber = 0;
	/**
	 * This field and the ones below stay null until they are set, so a template must allow for
	 * them being missing.
	 */
	private InterfaceOptionsData interfaceOptions = null;
	private List<String> areas = null;
	private String defaultArea = null;
	private String categoryForm = null;
	private String mainForm = null;
	private String displayType = null;
	/**
	 * This value and start are stored unparsed, so a non-numeric value reaches the template
	 * unchanged.
	 */
	private String perPage = null;
	private String sortBy = null;
	private String sortDirection = null;
	private String start = null;

	public List<SourceData> getSourcesList() {
		return sourcesList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through. Passing null
	 * replaces the empty default.
	 */
	public void setSourcesList(List<SourceData> sourcesList) {
		this.sourcesList = sourcesList;
	}

	/**
	 * @return the number of listed (not hidden) sources of the sources group
	 */
	public int getSourceRecordsNumber() {
		return sourceRecordsNumber;
	}

	public void setSourceRecordsNumber(int sourceRecordsNumber) {
		this.sourceRecordsNumber = sourceRecordsNumber;
	}

	/**
	 * @return the number of sources left by the name filter, before paging
	 */
	public int getFilteredSourceRecordsNumber() {
		return filteredSourceRecordsNumber;
	}

	public void setFilteredSourceRecordsNumber(int filteredSourceRecordsNumber) {
		this.filteredSourceRecordsNumber = filteredSourceRecordsNumber;
	}

	public InterfaceOptionsData getInterfaceOptions() {
		return interfaceOptions;
	}

	public void setInterfaceOptions(InterfaceOptionsData interfaceOptions) {
		this.interfaceOptions = interfaceOptions;
	}

	public List<String> getAreas() {
		return areas;
	}

	public void setAreas(List<String> areas) {
		this.areas = areas;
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

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getPerPage() {
		return perPage;
	}

	public void setPerPage(String perPage) {
		this.perPage = perPage;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}
}
