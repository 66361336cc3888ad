/*
 * Binds a schema simple type to a serializer that already exists: the template's builder ignores
 * the schema and hands back that serializer as its product. Base type and enumeration facets are
 * accepted and dropped, while any other part still fails through the inherited behaviour.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.builders.SerializerBuilderAdapter;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplateAdapter;
import com.weldezo.is.util.serializers.Serializer;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * A simple type written by a given serializer; its base type and enumeration facets change nothing.
 */
public class SimpleTypeSerializerBuilder<T> extends SerializerBuilderAdapter<T> {

  @NotNull
  private final Serializer<T> serializer;

  @NotNull
  public static <T> SerializerBuilderTemplate<T> simpleTypeSerializerBuilderTemplate(
      @NotNull QName qName, @NotNull Class<T> targetClass, @NotNull final Serializer<T> serializer) {
    return new SerializerBuilderTemplateAdapter<T>(qName, targetClass) {
      @Override
      @NotNull
      public SerializerBuilder<T> getBuilder(@NotNull QName qName, @NotNull Class<T> targetClass,
                                             @NotNull SchemaProcessor schemaProcessor) {
        // The qName, targetClass and schemaProcessor given here are not used; each call makes a
        // new builder around the serializer captured by the factory call.
        return new SimpleTypeSerializerBuilder<T>(serializer);
      }
    };
  }

  private SimpleTypeSerializerBuilder(@NotNull Serializer<T> serializer) {
    this.serializer = serializer;
  }

  @Override
  @NotNull
  public Serializer<T> getProduct() {
    return serializer;
  }

  @Override
  public void setBaseType(@NotNull QName baseType) {
  }

  @Override
  public void addEnumRestriction(int index, @NotNull Object value) {
  }
}
