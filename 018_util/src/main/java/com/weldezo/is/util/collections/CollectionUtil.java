package com.weldezo.is.util.collections;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class CollectionUtil {

    @NotNull
    public static <K, V> Map<K, V> map() {
        return new HashMap<K, V>();
    }

    @NotNull
    public static <K, V> Map<K, V> map(@NotNull Map<? extends K, ? extends V> src) {
        return new HashMap<K, V>(src);
    }

    private CollectionUtil() {
    }
}
