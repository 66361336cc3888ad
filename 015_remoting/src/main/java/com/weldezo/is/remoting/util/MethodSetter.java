/*
 * Writes a property by invoking a setter method with one argument and reports the generic type of
 * that parameter as the property type.
 */
package com.weldezo.is.remoting.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public class MethodSetter<T, A> implements Setter<T, A> {

  @NotNull
  private final Method method;

  @NotNull
  public static <T, A> MethodSetter<T, A> methodSetter(@NotNull Method method) {
    return new MethodSetter<T, A>(method);
  }

  private MethodSetter(@NotNull Method method) {
    this.method = method;
  }

  public void set(@NotNull T bean, A value) {
    try {
      method.invoke(bean, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(method.toString(), e.getCause());
    }
  }

  @NotNull
  public Type type() {
    // The setter's first parameter is the property, so this needs a method that takes at least one
    // parameter.
    return method.getGenericParameterTypes()[0];
  }
}
