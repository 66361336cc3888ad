/*
 * Pairs a key with a value in public mutable fields; the factory sets both, while a plain new
 * Property() leaves them null.
 */
package com.weldezo.is.catalog.service.publish;

import org.jetbrains.annotations.NotNull;

/**
 * One property of published user data.
 */
public class Property {
  public String key;
  public String value;

  @NotNull
  public static Property property(@NotNull String key, @NotNull String value) {
    final Property result = new Property();
    result.key = key;
    result.value = value;
    return result;
  }
}
