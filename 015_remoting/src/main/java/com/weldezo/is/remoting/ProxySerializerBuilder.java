/*
 * Builds the serializer of a type T that an XmlAdapter maps to a value type P. Every schema detail
 * the processor reports is passed on to a builder for P, and the product is P's serializer wrapped
 * in a ConvertingSerializer with the adapter. The static template method makes the entry the
 * schema processor uses, creating one such builder per getBuilder call.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.serializers.ConvertingSerializer;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplateAdapter;
import com.weldezo.is.util.serializers.Serializer;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a type that an XmlAdapter stands in for: the schema is built onto the adapter's value type P, and the
 * product converts each T through the adapter.
 */
public class ProxySerializerBuilder<T, P> implements SerializerBuilder<T> {

  /**
   * Receives all setBaseType, restriction, attribute and element calls unchanged; it alone holds
   * the built state.
   */
  @NotNull
  private final SerializerBuilder<P> proxyBuilder;

  @NotNull
  private final XmlAdapter<P, T> adapter;

  @NotNull
  public static <T, P> SerializerBuilderTemplate<T> proxySerializerBuilderTemplate(
      @NotNull QName qName,
      @NotNull Class<T> targetClass,
      @NotNull final SerializerBuilderTemplate<P> proxyTemplate,
      @NotNull final XmlAdapter<P, T> adapter) {
    // The template is registered under T's name and class, while its builder comes from the proxy
    // template.
    return new SerializerBuilderTemplateAdapter<T>(qName, targetClass) {
      @Override
      @NotNull
      public SerializerBuilder<T> getBuilder(@NotNull QName qName, @NotNull Class<T> targetClass,
                                             @NotNull SchemaProcessor schemaProcessor) {
        // The qName and targetClass passed here are not used; only the schemaProcessor reaches the
        // proxy template.
        return new ProxySerializerBuilder<T, P>(proxyTemplate.getBuilder(schemaProcessor), adapter);
      }
    };
  }

  private ProxySerializerBuilder(@NotNull SerializerBuilder<P> proxyBuilder, @NotNull XmlAdapter<P, T> adapter) {
    this.proxyBuilder = proxyBuilder;
    this.adapter = adapter;
  }

  @Override
  @NotNull
  public Serializer<T> getProduct() {
    // Takes P's product at this call and wraps it, so every T is converted through the adapter to
    // and from P.
    return ConvertingSerializer.convertingSerializer(proxyBuilder.getProduct(), adapter);
  }

  @Override
  public void setBaseType(@NotNull QName baseType) {
    proxyBuilder.setBaseType(baseType);
  }

  @Override
  public void addEnumRestriction(int index, @NotNull Object value) {
    proxyBuilder.addEnumRestriction(index, value);
  }

  @Override
  public <A> void addRestriction(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    proxyBuilder.addRestriction(name, clazz, serializer);
  }

  @Override
  public <A> void addAttribute(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    proxyBuilder.addAttribute(name, clazz, serializer);
  }

  @Override
  public <A> void addArrayAttribute(@NotNull String name, @NotNull Class<A[]> clazz,
                                    @NotNull Serializer<A[]> serializer) {
    proxyBuilder.addArrayAttribute(name, clazz, serializer);
  }

  @Override
  public <A> void addElement(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    proxyBuilder.addElement(name, clazz, serializer);
  }

  @Override
  public <A> void addArrayElement(@NotNull String name, @NotNull Class<A[]> clazz,
                                  @NotNull Serializer<A[]> serializer) {
    proxyBuilder.addArrayElement(name, clazz, serializer);
  }
}
