/*
 * Reads a property directly from a field by reflection and reports the field's generic type as the
 * property type.
 */
package com.weldezo.is.remoting.util;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public class FieldGetter<T, A> implements Getter<T, A> {

  @NotNull
  private final Field field;

  /**
   * A field that is not public is made accessible.
   */
  @NotNull
  public static <T, A> FieldGetter<T, A> fieldGetter(@NotNull Field field) {
    return new FieldGetter<T, A>(field);
  }

  private FieldGetter(@NotNull Field field) {
    // Made accessible once here, so get treats an IllegalAccessException as impossible and turns
    // it into an AssertionError.
    field.setAccessible(true);
    this.field = field;
  }

  public A get(@NotNull T bean) {
    try {
      //noinspection unchecked
      return (A) field.get(bean);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  public Type type() {
    return field.getGenericType();
  }
}
