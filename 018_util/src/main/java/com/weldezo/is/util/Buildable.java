package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable value with a mutable builder that makes it again.
 */
public interface Buildable<T, B extends Factory<T>> {

    @NotNull
    B getBuilder();
}
