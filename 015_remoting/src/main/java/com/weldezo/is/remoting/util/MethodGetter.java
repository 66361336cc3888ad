/*
 * Reads a property by invoking a getter method with no arguments and reports the method's generic
 * return type as the property type.
 */
package com.weldezo.is.remoting.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public class MethodGetter<T, A> implements Getter<T, A> {

  @NotNull
  private final Method method;

  @NotNull
  public static <T, A> MethodGetter<T, A> methodGetter(@NotNull Method method) {
    return new MethodGetter<T, A>(method);
  }

  private MethodGetter(@NotNull Method method) {
    this.method = method;
  }

  public A get(@NotNull T bean) {
    try {
      //noinspection unchecked
      return (A) method.invoke(bean);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    } catch (InvocationTargetException e) {
      // An exception thrown by the getter is taken out of InvocationTargetException and rethrown
      // as the cause of an IllegalStateException named after the method.
      throw new IllegalStateException(method.toString(), e.getCause());
    }
  }

  @NotNull
  public Type type() {
    return method.getGenericReturnType();
  }
}
