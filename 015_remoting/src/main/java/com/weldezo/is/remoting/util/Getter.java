package com.weldezo.is.remoting.util;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Reads one property of a bean.
 */
public interface Getter<T, A> {

  A get(@NotNull T bean);

  /**
   * The declared, generic type of the property.
   */
  @NotNull
  Type type();
}
