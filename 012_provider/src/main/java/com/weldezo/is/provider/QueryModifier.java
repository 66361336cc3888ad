/*
 * Holds one parsed query entry as an immutable kind, key and raw value. Query scans these in
 * order, and its getLastModifier matches only MODIFIER entries by key.
 */
package com.weldezo.is.provider;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a query, with its key and its raw (undecoded) value.
 */
public class QueryModifier {
  @NotNull
  private final QueryModifierType type;
  @NotNull
  private final String key;
  @NotNull
  private final String value;

  public QueryModifier(@NotNull QueryModifierType type, @NotNull String key, @NotNull String value) {
    this.type = type;
    this.key = key;
    this.value = value;
  }

  @NotNull
  public QueryModifierType getType() {
    return type;
  }

  @NotNull
  public String getKey() {
    return key;
  }

  @NotNull
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Renders as type:key=value; a macro prints as MACRO:name= because its value is empty.
    return type + ":" + key + "=" + value;
  }
}
