package com.weldezo.is.remoting;

import com.weldezo.is.util.serializers.Serializer;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The serializers of a schema's types, by type name.
 */
public interface Mappings {

  QName QNAME = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "QName");
  QName ANY_TYPE = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "anyType");
  QName INT = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "int");
  QName BOOLEAN = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "boolean");
  /**
   * The name under which the entries of a map are built.
   */
  QName MAP = new QName(XMLConstants.NULL_NS_URI, "entry");

  /**
   * @throws IllegalArgumentException for a name the schema does not map
   */
  @NotNull
  <T> Serializer<T> getSerializer(@NotNull QName name);

  /**
   * The mapping that a value of this class is written under where the schema allows any type.
   */
  @Nullable
  Mapping<?> getMapping(@NotNull Class<?> targetClass);
}
