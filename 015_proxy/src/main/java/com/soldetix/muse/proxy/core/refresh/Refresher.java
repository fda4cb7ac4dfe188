/*
 * Base type for components whose refresh() the RefreshersHandler calls periodically.
 */
package com.soldetix.muse.proxy.core.refresh;

/**
 * Something the RefreshersHandler reloads periodically when its source has changed.
 */
public abstract class Refresher {

    public abstract void refresh() throws Exception;
}
