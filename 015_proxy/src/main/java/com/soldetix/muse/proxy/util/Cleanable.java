/*
 * Single-method contract; implementations free whatever has expired when clean runs.
 */
package com.soldetix.muse.proxy.util;

/**
 * An object whose expired resources the Janitor frees periodically.
 */
public interface Cleanable {

    public void clean();
}
