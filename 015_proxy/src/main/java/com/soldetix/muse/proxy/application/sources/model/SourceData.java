/*
 * Plain serializable bean for one source. SourcesHandlerXml fills it from a SOURCE element and
 * requires a non-empty identifier and a name. SourcesGroupsHandlerXml finds sources by an exact
 * identifier match.
 */
package com.soldetix.muse.proxy.application.sources.model;

import java.io.Serializable;

/**
 * One source of an application, as loaded from the sources configuration file.
 */
public class SourceData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** unique identifier of the source **/
	private String identifier = null;

	/** numeric code of the source, used in the navigation session identifiers **/
	private int code = 0;

	/** display name **/
	private String name = null;

	/** display description **/
	private String description = null;

	/** a hidden source can be opened but is not listed **/
	private boolean hide = false;

	/** the source module **/
	private SourceModuleData module = null;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Stays 0 when the SOURCE element has no CODE, so several sources can share code 0.
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public SourceModuleData getModule() {
		return module;
	}

	/**
	 * Null when the SOURCE has no MODULE element; SourceModuleData is Serializable too, so a
	 * source serializes together with its module.
	 */
	public void setModule(SourceModuleData module) {
		this.module = module;
	}
}
