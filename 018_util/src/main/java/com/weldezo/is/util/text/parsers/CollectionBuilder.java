package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Factory;

import org.jetbrains.annotations.NotNull;

/**
 * Collects elements into a result that getProduct() gives once complete() has run.
 */
public interface CollectionBuilder<V, T, E extends Exception> extends Factory<T> {

    void add(@NotNull V element) throws E;

    void complete() throws E;
}
