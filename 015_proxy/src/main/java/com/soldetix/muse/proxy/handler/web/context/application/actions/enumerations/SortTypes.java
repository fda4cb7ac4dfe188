/*
 * Names the sources list orders; none keeps the configured order.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations;

/**
 * The orders of the sources list: as configured, or by source name.
 */
public enum SortTypes {
	none,
	name
}
