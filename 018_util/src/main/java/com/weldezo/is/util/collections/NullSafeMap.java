package com.weldezo.is.util.collections;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A map whose get never returns null: a key without a value fails with IllegalArgumentException.
 */
public interface NullSafeMap<K, V> extends Map<K, V> {

    @NotNull
    V get(Object key);
}
