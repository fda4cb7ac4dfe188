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
    private final static List MODIFIABLE_EMPTY_LIST = new ArrayList<>();
    private final static Set MODIFIABLE_EMPTY_SET = new HashSet<>();
    private final static Map MODIFIABLE_EMPTY_MAP = new HashMap<>();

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
        return MODIFIABLE_EMPTY_LIST;
    }

    public static <E> Set<E> modifiableEmptySet() {
        return MODIFIABLE_EMPTY_SET;
    }

    public static <K, V> Map<K, V> modifiableEmptyMap() {
        return MODIFIABLE_EMPTY_MAP;
    }

    private CollectionUtils() {
        throw new IllegalStateException();
    }
}
