/*
 * Lets a lambda that throws a checked exception serve as a supplier.
 */
package com.soldetix.muse.proxy.util;

/**
 * A supplier whose get may throw the exception type E.
 */
@FunctionalInterface
public interface CheckedSupplier<T, E extends Exception> {

    public T get() throws E;
}
