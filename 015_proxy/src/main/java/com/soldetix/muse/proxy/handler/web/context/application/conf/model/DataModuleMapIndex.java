/*
 * Holds the maps of one index in document order, filled by DataModulesHandlerXml.parseIndex.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data modules of one kind of data (sources, sources groups or authentication groups) and the
 * type of the one selected; an empty type selects the default type of the DataModulesData.
 */
public abstract class DataModuleMapIndex {

	/**
	 * Stays null when the index element has no DATA_MODULE_TYPE child.
	 */
	private String dataModuleType = null;

	/**
	 * Returned live; callers append to it directly.
	 */
	private List<DataModuleMap> dataModuleMapList = new ArrayList<DataModuleMap>();

	public String getDataModuleType() {
		return dataModuleType;
	}

	public void setDataModuleType(String dataModuleType) {
		this.dataModuleType = dataModuleType;
	}

	public List<DataModuleMap> getDataModuleMapList() {
		return dataModuleMapList;
	}
}
