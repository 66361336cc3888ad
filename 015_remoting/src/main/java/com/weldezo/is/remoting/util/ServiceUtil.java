/*
 * Reflection helpers that support the service scanner and the service endpoints. They resolve
 * XmlJavaTypeAdapter annotations, pick an enum, bean or adapter-proxy serializer template for a
 * class, map service operation names to methods, and key a method's exception and parameter
 * classes by XML or simple name. The scanner calls resolveAdapter, serializerBuilderTemplate and
 * proxyTemplate for each new class. Every method is static and keeps no state.
 */
package com.weldezo.is.remoting.util;

import com.weldezo.is.remoting.BeanSerializerBuilder;
import com.weldezo.is.remoting.ProxySerializerBuilder;
import com.weldezo.is.remoting.templates.EnumSerializerBuilderTemplate;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.WriteOnceMapDecorator;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import javax.jws.WebMethod;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceUtil {

  private ServiceUtil() {
  }

  @NotNull
  public static PropertyDescriptor[] getClassProperties(@NotNull Class<?> beanClass) {
    try {
      // The returned descriptors include the read-only "class" property that JavaBeans
      // introspection derives from getClass. An IntrospectionException is rethrown as
      // AssertionError.
      BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
      return beanInfo.getPropertyDescriptors();
    }
    catch (IntrospectionException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * @param adapter override adapter
   * @return null if no adapter, otherwise return final adapter for class
   */
  @Nullable
  public static XmlJavaTypeAdapter resolveAdapter(@NotNull Class<?> primaryClass,
                                                  @Nullable XmlJavaTypeAdapter adapter) {
    // An adapter passed in takes precedence over one declared on the class itself.
    if (adapter == null) {
      adapter = primaryClass.getAnnotation(XmlJavaTypeAdapter.class);
    }
    if (adapter == null) {
      return null;
    }
    // XmlJavaTypeAdapter.DEFAULT as the value type throws IllegalArgumentException rather than
    // returning the annotation.
    if (XmlJavaTypeAdapter.DEFAULT.class == adapter.type()) {
      // TODO support for default
      throw new IllegalArgumentException("Default type is not supported yet");
    }
    return adapter;
  }

  @NotNull
  public static <T> SerializerBuilderTemplate<T> serializerBuilderTemplate(@NotNull QName qName,
                                                                           @NotNull Class<T> targetClass) {
    if (targetClass.isEnum()) {
      return EnumSerializerBuilderTemplate.enumSerializerBuilderTemplate(qName, targetClass);
    }
    else {
      return BeanSerializerBuilder.beanSerializerBuilderTemplate(qName, targetClass);
    }
  }

  @NotNull
  public static <T> SerializerBuilderTemplate<T> proxyTemplate(@NotNull QName qName,
                                                               @NotNull Class<T> targetClass,
                                                               @NotNull XmlJavaTypeAdapter typeAdapter) {
    // The adapter class is instantiated through its no-arg constructor. A plain template is then
    // built for the adapter's value type under the same QName and wrapped in a proxy template
    // bound to targetClass.
    Class proxyClass = typeAdapter.type();
    @SuppressWarnings({"unchecked"})
    Class<? extends XmlAdapter> adapterClass = typeAdapter.value();
    XmlAdapter adapter = newInstanceOf(adapterClass);
    SerializerBuilderTemplate proxyTemplate = ServiceUtil.serializerBuilderTemplate(qName, proxyClass);
    return ProxySerializerBuilder.proxySerializerBuilderTemplate(qName, targetClass, proxyTemplate, adapter);
  }

  private static <T> T newInstanceOf(Class<T> adapterClass) {
    try {
      // InstantiationException and IllegalAccessException both become AssertionError.
      return adapterClass.newInstance();
    }
    catch (InstantiationException e) {
      throw new AssertionError(e);
    }
    catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static Map<String, Method> serviceMethods(@NotNull Class<?> clazz) {
    // Entries are written through a WriteOnceMapDecorator that wraps result, and the underlying
    // map is returned.
    Map<String, Method> result = CollectionUtil.map();
    WriteOnceMapDecorator<String, Method> decorator = WriteOnceMapDecorator.writeOnceMapDecorator(result);
    Method[] methods = clazz.getMethods();
    for (Method method : methods) {
      WebMethod webMethod = method.getAnnotation(WebMethod.class);
      String name;
      if (null == webMethod) {
        name = method.getName();
        decorator.put(name, method);
      }
      else if (!webMethod.exclude()) {
        // An operationName that is set replaces the Java method name as the key. For example,
        // @WebMethod(operationName = "getUser") on a method named fetch is stored under "getUser".
        // Methods with exclude true are left out.
        if (webMethod.operationName().isEmpty()) {
          name = method.getName();
        }
        else {
          name = webMethod.operationName();
        }
        decorator.put(name, method);
      }
    }
    return result;
  }

  public static Map<String, Class<?>> classMap(@NotNull Method method) {
    Map<String, Class<?>> result = CollectionUtil.map();
    // Exceptions go in first, so a parameter type whose name matches an exception's name replaces
    // that entry.
    result.putAll(exceptionMap(method));
    result.putAll(paramTypeMap(method));
    return result;
  }

  @NotNull
  public static Map<String, Class<? extends Throwable>> exceptionMap(@NotNull Method method) {
    Map<String, Class<? extends Throwable>> result = CollectionUtil.map();
    for (Class<?> exceptionType : method.getExceptionTypes()) {
      // Keys come from name(), so two exception types with the same name leave only the later one.
      String key = name(exceptionType);
      @SuppressWarnings({"unchecked"})
      Class<? extends Throwable> value = (Class<? extends Throwable>) exceptionType;
      result.put(key, value);
    }
    return result;
  }

  @NotNull
  public static Map<String, Class<?>> paramTypeMap(@NotNull Method method) {
    Map<String, Class<?>> result = CollectionUtil.map();
    for (Class<?> paramType : method.getParameterTypes()) {
      String key = name(paramType);
      result.put(key, paramType);
    }
    return result;
  }

  @Nullable
  public static <T extends Annotation> T getAnnotation(Annotation[] annotations,
                                                       Class<T> annotationClass) {
    for (Annotation annotation : annotations) {
      // Only an exact annotationType match counts; subtypes are not matched. The first match is
      // returned, or null.
      if (annotationClass.equals(annotation.annotationType())) {
        //noinspection unchecked
        return (T) annotation;
      }
    }
    return null;
  }

  @NotNull
  public static String name(@NotNull Class<?> type) {
    // A type with @XmlType is keyed by the annotation's name() value. Otherwise the simple name is
    // used, for example "Foo[]" for an array of Foo.
    XmlType annotation = type.getAnnotation(XmlType.class);
    if (annotation != null) {
      return annotation.name();
    }
    else {
      return type.getSimpleName();
    }
  }
}
