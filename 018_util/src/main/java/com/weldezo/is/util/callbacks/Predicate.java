/*
 * Callback that answers yes or no for a non-null value.
 */
package com.weldezo.is.util.callbacks;

import org.jetbrains.annotations.NotNull;

public interface Predicate<T> {

  boolean evaluate(@NotNull T value);
}
