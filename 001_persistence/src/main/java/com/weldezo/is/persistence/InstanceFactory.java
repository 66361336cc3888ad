package com.weldezo.is.persistence;

import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Factory;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a new instance of a class through its public no-argument constructor, for a format to fill.
 */
public class InstanceFactory<T> implements Factory<T> {

  @NotNull
  private final Class<T> type;

  @NotNull
  public static <T> InstanceFactory<T> instanceFactory(@NotNull Class<T> type) {
    return new InstanceFactory<T>(type);
  }

  protected InstanceFactory(@NotNull Class<T> type) {
    this.type = type;
  }

  @Override
  @NotNull
  public T getProduct() {
    return ClassUtil.newInstance(type);
  }
}
