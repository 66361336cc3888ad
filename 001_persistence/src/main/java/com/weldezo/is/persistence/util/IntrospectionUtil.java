package com.weldezo.is.persistence.util;

import com.weldezo.is.util.ClassUtil;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * Names and bound members of classes, after the JAXB annotations.
 */
public class IntrospectionUtil {

  private static final String DEFAULT_NAME = "##default";

  /**
   * The @XmlType name and namespace where given, otherwise the simple class name with a lower-case
   * first letter in the default namespace.
   */
  @NotNull
  public static QName deriveName(@NotNull Class<?> clazz, @NotNull String defaultNamespace) {
    String name = ClassUtil.factoryMethodName(clazz);
    String namespace = defaultNamespace;
    XmlType xmlType = clazz.getAnnotation(XmlType.class);
    if (xmlType != null) {
      if (!DEFAULT_NAME.equals(xmlType.name())) {
        name = xmlType.name();
      }
      if (!DEFAULT_NAME.equals(xmlType.namespace())) {
        namespace = xmlType.namespace();
      }
    }
    return new QName(namespace, name);
  }

  public static boolean isMarshallable(@NotNull Method method) {
    return isBound(method);
  }

  /**
   * A public, non-final field is bound; a private or final one only with @XmlElement or
   * @XmlAttribute.
   */
  @SuppressWarnings("unchecked")
  public static boolean isMarshallable(@NotNull Field field) {
    int modifiers = field.getModifiers();
    return isBound(field) && (Modifier.isPublic(modifiers) && !Modifier.isFinal(modifiers)
        || ClassUtil.isAnnotatedWithAny(field, XmlElement.class, XmlAttribute.class));
  }

  private static <T extends Member & AnnotatedElement> boolean isBound(@NotNull T member) {
    return !Modifier.isStatic(member.getModifiers()) && !member.isAnnotationPresent(XmlTransient.class);
  }

  private IntrospectionUtil() {
  }
}
