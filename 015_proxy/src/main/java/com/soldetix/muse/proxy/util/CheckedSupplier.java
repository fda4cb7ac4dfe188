package com.soldetix.muse.proxy.util;

/**
 * A supplier whose get may throw.
 */
@FunctionalInterface
public interface CheckedSupplier<T> {

    public T get() throws Exception;
}
