/*
 * Reflects over Java service classes for XML binding: bean properties through the JavaBeans
 * Introspector, JAXB adapter lookup, a map from operation name to public method following
 * @WebMethod, and maps from XML type name to parameter and exception classes. name(Class) is the
 * single key rule shared by exceptionMap, paramTypeMap and classMap. The class holds no state.
 */
package com.weldezo.is.persistence.util;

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
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceUtil {

  private ServiceUtil() {
  }

  @NotNull
  public static PropertyDescriptor[] getClassProperties(@NotNull Class<?> beanClass) {
    try {
      // The result includes inherited properties and the "class" property from Object; an
      // IntrospectionException becomes an unchecked AssertionError, so callers declare nothing.
      BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
      return beanInfo.getPropertyDescriptors();
    } catch (IntrospectionException e) {
      throw new AssertionError(e);
    }
  }

  @SuppressWarnings({"ConstantConditions"})
  @Nullable
  public static XmlJavaTypeAdapter resolveAdapter(@NotNull Class<?> primaryClass,
                                                  @Nullable XmlJavaTypeAdapter adapter)
  {
    // A passed-in adapter takes precedence; the class-level annotation is consulted only when none
    // is given.
    if (adapter == null) {
      adapter = primaryClass.getAnnotation(XmlJavaTypeAdapter.class);
    }
    if (adapter == null) {
      return null;
    }
    // DEFAULT is JAXB's placeholder when the annotation's type attribute is left unset, so such an
    // adapter is rejected rather than returned.
    if (XmlJavaTypeAdapter.DEFAULT.class == adapter.type()) {
      throw new IllegalArgumentException("Default type is not supported yet");
    }
    return adapter;
  }

  @NotNull
  public static Map<String, Method> serviceMethods(@NotNull Class<?> clazz) {
    Map<String, Method> result = CollectionUtil.map();
    // Puts go through the decorator while the undecorated map is returned.
    WriteOnceMapDecorator decorator = WriteOnceMapDecorator.writeOnceMapDecorator(result);
    // getMethods includes inherited public methods, Object's among them, so methods without
    // @WebMethod are listed under their Java names too. Excluded methods are skipped; an empty
    // operationName falls back to the Java name, so getUser with operationName "GetUser" is keyed
    // "GetUser".
    for (Method method : clazz.getMethods()) {
      WebMethod webMethod = method.getAnnotation(WebMethod.class);
      if (webMethod == null) {
        String name = method.getName();
        (decorator).put(name, method);
      } else if (!webMethod.exclude()) {
        String name;
        if (webMethod.operationName().isEmpty()) {
          name = method.getName();
        } else {
          name = webMethod.operationName();
        }
        (decorator).put(name, method);
      }
    }
    return result;
  }

  public static Map<String, Class<?>> classMap(@NotNull Method method) {
    Map<String, Class<?>> result = CollectionUtil.map();
    // Parameter entries are added after exceptions, so a parameter type whose name equals an
    // exception's name replaces that entry.
    result.putAll(exceptionMap(method));
    result.putAll(paramTypeMap(method));
    return result;
  }

  @NotNull
  public static Map<String, Class<? extends Throwable>> exceptionMap(@NotNull Method method) {
    Map<String, Class<? extends Throwable>> result = CollectionUtil.map();
    for (Class<?> exceptionType : method.getExceptionTypes()) {
      String key = name(exceptionType);
      // The cast holds because getExceptionTypes lists only Throwable subclasses; two types
      // sharing one name keep the later one.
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
      // Two parameters of the same class collapse into one entry; a primitive such as int is keyed
      // "int".
      result.put(key, paramType);
    }
    return result;
  }

  @Nullable
  public static <T extends Annotation> T getAnnotation(Annotation[] annotations, Class<T> annotationClass) {
    for (Annotation annotation : annotations) {
      // Matches the exact annotation type only, returning the first hit or null when none matches.
      if (annotationClass.equals(annotation.annotationType())) {
        return (T) annotation;
      }
    }
    return null;
  }

  @NotNull
  public static String name(@NotNull Class<?> type) {
    XmlType xmlType = type.getAnnotation(XmlType.class);
    if (xmlType != null) {
      // The annotated name is used as given: an XmlType without a name attribute returns JAXB's
      // default "##default", not the simple class name, and an empty name returns "".
      return xmlType.name();
    } else {
      return type.getSimpleName();
    }
  }
}
