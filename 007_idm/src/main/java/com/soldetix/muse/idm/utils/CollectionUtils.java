/*
 * Hands out empty collections of two kinds: shared read-only instances from Collections for
 * callers that only read, and fresh ArrayList, HashSet or HashMap instances that callers may fill.
 */
package com.soldetix.muse.idm.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//Don't modify the empty collection
public final class CollectionUtils {
    /**
     * Returns the shared immutable empty list, so adding to it throws
     * UnsupportedOperationException.
     */
    public static <E> List<E> unmodifiableEmptyList() {
        return Collections.emptyList();
    }

    public static <E> Set<E> unmodifiableEmptySet() {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> unmodifiableEmptyMap() {
        return Collections.emptyMap();
    }

    public static <E> List<E> modifiableEmptyList() {
        return new ArrayList<>();
    }

    public static <E> Set<E> modifiableEmptySet() {
        return new HashSet<>();
    }

    public static <K, V> Map<K, V> modifiableEmptyMap() {
        return new HashMap<>();
    }

    private CollectionUtils() {
        throw new IllegalStateException();
    }
}
