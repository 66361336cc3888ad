/*
 * Turns text into a value, failing with a ParsingException.
 */
package com.weldezo.is.util.text;

import org.jetbrains.annotations.NotNull;

public interface Parser<T> {

  T parse(@NotNull String value) throws ParsingException;
}
