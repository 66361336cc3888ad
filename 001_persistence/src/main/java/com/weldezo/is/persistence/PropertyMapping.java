/*
 * Wraps one bean property, found by java.beans introspection from its name, so that a format can
 * read and write it by reflection under a QName of the format's choosing. propertyMapping builds
 * the descriptor, and get and set call its read and write methods through invoke.
 */
package com.weldezo.is.persistence;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bean property of B, of type P, under the name a format gives it.
 */
public class PropertyMapping<B, P> {

  @NotNull
  public final QName name;

  @NotNull
  public final Class<P> type;

  @NotNull
  private final PropertyDescriptor descriptor;

  /**
   * The property with the given name, through its getter and setter.
   */
  @NotNull
  public static <B> PropertyMapping<B, ?> propertyMapping(@NotNull QName name, @NotNull Class<B> beanClass,
                                                          @NotNull String property) {
    try {
      // PropertyDescriptor looks up getX or isX and setX from the property name, so "count" needs
      // getCount and setCount; if either is missing, the IntrospectionException becomes an
      // IllegalArgumentException naming the class and the property.
      return new PropertyMapping<B, Object>(name, new PropertyDescriptor(property, beanClass));
    } catch (IntrospectionException e) {
      throw new IllegalArgumentException(beanClass.getName() + '.' + property, e);
    }
  }

  @SuppressWarnings("unchecked")
  private PropertyMapping(@NotNull QName name, @NotNull PropertyDescriptor descriptor) {
    this.name = name;
    // For a primitive property this is the primitive class, such as int.class for count, not its
    // wrapper.
    this.type = (Class<P>) descriptor.getPropertyType();
    this.descriptor = descriptor;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public P get(@NotNull B bean) {
    return (P) invoke(descriptor.getReadMethod(), bean);
  }

  public void set(@NotNull B bean, @Nullable P value) {
    invoke(descriptor.getWriteMethod(), bean, value);
  }

  private static Object invoke(@NotNull Method method, @NotNull Object bean, Object... args) {
    try {
      return method.invoke(bean, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(method.toString(), e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(method.toString(), e.getCause());
    }
  }
}
