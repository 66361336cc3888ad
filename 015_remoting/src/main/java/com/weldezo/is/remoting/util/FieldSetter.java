/*
 * Writes a property directly into a field by reflection and reports the field's generic type as
 * the property type.
 */
package com.weldezo.is.remoting.util;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public class FieldSetter<T, A> implements Setter<T, A> {

  @NotNull
  private final Field field;

  /**
   * A field that is not public is made accessible.
   */
  @NotNull
  public static <T, A> FieldSetter<T, A> fieldSetter(@NotNull Field field) {
    return new FieldSetter<T, A>(field);
  }

  private FieldSetter(@NotNull Field field) {
    field.setAccessible(true);
    this.field = field;
  }

  public void set(@NotNull T bean, A value) {
    try {
      // Field.set unboxes as needed. A null for a primitive field, or a value of the wrong type,
      // raises IllegalArgumentException, which is not caught here.
      field.set(bean, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  public Type type() {
    return field.getGenericType();
  }
}
