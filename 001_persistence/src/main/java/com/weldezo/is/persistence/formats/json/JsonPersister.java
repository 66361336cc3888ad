/*
 * Base for the per-type JSON readers and writers: load pulls a value's tokens from a
 * JsonTokenizer, store writes the value's text to a Writer, and type records the class handled.
 */
package com.weldezo.is.persistence.formats.json;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON form of values of T.
 */
public abstract class JsonPersister<T> {

  @NotNull
  protected final Class<T> type;

  protected JsonPersister(@NotNull Class<T> type) {
    this.type = type;
  }

  @Nullable
  public abstract T load(@NotNull JsonTokenizer in) throws IOException;

  public abstract void store(@Nullable T value, @NotNull Writer out) throws IOException;
}
