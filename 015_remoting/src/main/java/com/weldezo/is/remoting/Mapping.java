/*
 * Ties one schema type name to a Java class and the serializer that reads and writes that class's
 * values; instances come only from the static factory and never change.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.serializers.Serializer;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * A schema type, the Java class it maps to and the serializer of its values.
 */
public class Mapping<T> {

  @NotNull
  public final QName name;
  @NotNull
  public final Class<T> targetClass;
  @NotNull
  public final Serializer<T> serializer;

  @NotNull
  public static <T> Mapping<T> mapping(@NotNull QName name, @NotNull Class<T> targetClass,
                                       @NotNull Serializer<T> serializer) {
    return new Mapping<T>(name, targetClass, serializer);
  }

  private Mapping(@NotNull QName name, @NotNull Class<T> targetClass, @NotNull Serializer<T> serializer) {
    this.name = name;
    this.targetClass = targetClass;
    this.serializer = serializer;
  }

  @NotNull
  @Override
  public String toString() {
    // For example {urn:x}count mapped to Integer prints {urn:x}count->java.lang.Integer.
    return name + "->" + targetClass.getName();
  }
}
