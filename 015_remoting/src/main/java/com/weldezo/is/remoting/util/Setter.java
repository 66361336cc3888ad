package com.weldezo.is.remoting.util;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Writes one property of a bean.
 */
public interface Setter<T, A> {

  void set(@NotNull T bean, A value);

  /**
   * The declared, generic type of the property.
   */
  @NotNull
  Type type();
}
