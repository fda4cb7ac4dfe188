/*
 * A plain holder for the label and description of an authentication group. Both stay null until
 * they are set.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

/**
 * The interface options of an authentication group: the label and description shown for it.
 */
public class AuthenticationGroupInterfaceOptionsData {

	private String label = null;

	private String description = null;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
