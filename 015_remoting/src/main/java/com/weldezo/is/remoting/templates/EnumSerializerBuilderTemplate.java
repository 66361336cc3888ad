/*
 * Builds a serializer for a Java enum from a schema enumeration restriction. Each
 * addEnumRestriction call stores, at the facet's index, the constant whose @XmlEnumValue equals
 * the facet value, or whose name does when it has no annotation. getProduct then passes the
 * constants in that order to CustomEnumSerializer, so a constant's position comes from the
 * schema's facet order, not from its ordinal.
 */
package com.weldezo.is.remoting.templates;

import com.weldezo.is.remoting.SchemaProcessor;
import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.builders.SerializerBuilderAdapter;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.CustomEnumSerializer;
import com.weldezo.is.util.serializers.Serializer;

import java.util.List;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * An enum as an enumeration restriction: a constant is written as the position of its value among the facets.
 * A facet's value is the constant's @XmlEnumValue, or else its name.
 */
public class EnumSerializerBuilderTemplate<T> extends SerializerBuilderTemplateAdapter<T> {

  @NotNull
  public static <T> SerializerBuilderTemplate<T> enumSerializerBuilderTemplate(@NotNull QName qName,
                                                                               @NotNull Class<T> enumClass) {
    return new EnumSerializerBuilderTemplate<T>(qName, enumClass);
  }

  private EnumSerializerBuilderTemplate(@NotNull QName qName, @NotNull Class<T> enumClass) {
    super(qName, enumClass);
  }

  @Override
  @NotNull
  public SerializerBuilder<T> getBuilder(@NotNull final QName qName, @NotNull final Class<T> targetClass,
                                         @NotNull SchemaProcessor schemaProcessor) {
    return new SerializerBuilderAdapter<T>() {
      // A new list for each builder, so each getBuilder call collects its own facets.
      private final List<T> values = CollectionUtil.list();

      @Override
      public void setBaseType(@NotNull QName baseType) {
      }

      // List.add(index, ...) inserts and shifts later entries. An index beyond the current size
      // throws IndexOutOfBoundsException, and a facet naming no constant fails in constant.
      @Override
      public void addEnumRestriction(int index, @NotNull Object value) {
        values.add(index, constant(targetClass, String.valueOf(value)));
      }

      @NotNull
      public Serializer<T> getProduct() {
        //noinspection unchecked
        return CustomEnumSerializer.create(values.toArray((T[]) new Object[values.size()]));
      }

      @NotNull
      @Override
      public String toString() {
        return qName + "{" + targetClass + '}';
      }
    };
  }

  @NotNull
  private static <T> T constant(@NotNull Class<T> enumClass, @NotNull String value) {
    // For the value "POLYGON" with no annotations, LINE's name does not match and POLYGON's does,
    // so POLYGON is returned.
    for (T constant : enumClass.getEnumConstants()) {
      String name = ((Enum<?>) constant).name();
      XmlEnumValue enumValue;
      try {
        enumValue = enumClass.getField(name).getAnnotation(XmlEnumValue.class);
      } catch (NoSuchFieldException e) {
        // Each enum constant is a public field of its class with the constant's name, so the
        // lookup is treated as unable to fail.
        throw new AssertionError(e);
      }
      if (value.equals(enumValue == null ? name : enumValue.value())) {
        return constant;
      }
    }
    throw new IllegalArgumentException(enumClass + " has no constant for '" + value + '\'');
  }
}
