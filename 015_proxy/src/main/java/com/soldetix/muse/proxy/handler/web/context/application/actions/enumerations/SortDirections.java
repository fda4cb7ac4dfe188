/*
 * Names the two directions in which the sources list can be ordered.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations;

/**
 * The directions of the sources list order.
 */
public enum SortDirections {
	ascending,
	descending
}
