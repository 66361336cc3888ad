/*
 * Gives each of SerializerBuilder's own methods a default that rejects the part with an
 * UnsupportedOperationException naming the builder and the part. A subclass then overrides only
 * the parts it can take.
 */
package com.weldezo.is.remoting.builders;

import com.weldezo.is.util.serializers.Serializer;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * A builder that accepts nothing: each subclass takes the parts its kind of type has, and a schema that gives it
 * any other part fails here.
 */
public abstract class SerializerBuilderAdapter<T> implements SerializerBuilder<T> {

  public void setBaseType(@NotNull QName baseType) {
    throw unsupported("base type " + baseType);
  }

  public void addEnumRestriction(int index, @NotNull Object value) {
    throw unsupported("enumeration " + value);
  }

  public <A> void addRestriction(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    throw unsupported("restriction " + name);
  }

  public <A> void addAttribute(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    throw unsupported("attribute " + name);
  }

  public <A> void addArrayAttribute(@NotNull String name, @NotNull Class<A[]> clazz,
                                    @NotNull Serializer<A[]> serializer) {
    // Array and single attributes use the same word in the message, so the message alone does not
    // tell them apart; the same holds for elements.
    throw unsupported("attribute " + name);
  }

  public <A> void addElement(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    throw unsupported("element " + name);
  }

  public <A> void addArrayElement(@NotNull String name, @NotNull Class<A[]> clazz,
                                  @NotNull Serializer<A[]> serializer) {
    throw unsupported("element " + name);
  }

  @NotNull
  private UnsupportedOperationException unsupported(@NotNull String part) {
    // Returned rather than thrown, so each caller writes throw and the compiler sees its method
    // end there; the text is the builder's toString followed by, for example, does not take the
    // element id.
    return new UnsupportedOperationException(this + " does not take the " + part);
  }
}
