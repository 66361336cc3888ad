package com.weldezo.is.remoting.builders;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.serializers.Serializer;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the parts of one schema type as SchemaProcessor reads them, attributes first, then the elements in
 * sequence order, and makes the type's serializer from them.
 */
public interface SerializerBuilder<T> extends Factory<Serializer<T>> {

  void setBaseType(@NotNull QName baseType);

  /**
   * @param index the position of the enumeration facet in its restriction
   */
  void addEnumRestriction(int index, @NotNull Object value);

  <A> void addRestriction(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer);

  <A> void addAttribute(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer);

  <A> void addArrayAttribute(@NotNull String name, @NotNull Class<A[]> clazz, @NotNull Serializer<A[]> serializer);

  <A> void addElement(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer);

  <A> void addArrayElement(@NotNull String name, @NotNull Class<A[]> clazz, @NotNull Serializer<A[]> serializer);
}
