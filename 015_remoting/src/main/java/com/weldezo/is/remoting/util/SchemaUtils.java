/*
 * Loads WSDL definitions and XML Schema documents with WSDL4J and Apache XmlSchema, and pulls
 * typed data back out of them. The schemas embedded in a WSDL types section can be gathered into
 * one XmlSchemaCollection, and port types and element types are looked up with an exception
 * instead of a null result. Every method is static and independent of the others, and nothing is
 * kept between calls; the private constructor blocks instances.
 */
package com.weldezo.is.remoting.util;

import com.weldezo.is.remoting.SchemaException;
import com.weldezo.is.util.collections.CollectionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SchemaUtils {
  /**
   * Every extensibility element under types must be a Schema, or the cast throws
   * ClassCastException. Each schema's DOM element is read into the same collection, so lookups
   * made on the result can span all of them.
   */
  public static XmlSchemaCollection getSchemaCollection(Definition definition) {
    XmlSchemaCollection result = new XmlSchemaCollection();
    Types types = definition.getTypes();
    for (Object o : types.getExtensibilityElements()) {
      Schema schema = (Schema)o;
      Element el = schema.getElement();
      result.read(el);
    }
    return result;
  }

  @SuppressWarnings({"unchecked"})
  @NotNull
  public static PortType getPort(@NotNull Definition definition, @NotNull QName qName) {
    // A missing port type becomes an IllegalArgumentException naming the QName, so callers never
    // receive null.
    PortType port = definition.getPortType(qName);
    if (port == null) {
      throw new IllegalArgumentException("Port not found: " + qName);
    }
    return port;
  }

  @NotNull
  public static Definition loadWsdl(@NotNull URL wsdlUrl) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader reader = factory.newWSDLReader();
    // Turning javax.wsdl.verbose off stops the WSDL4J reader from printing status messages while
    // it reads.
    reader.setFeature("javax.wsdl.verbose", false);
    return reader.readWSDL(wsdlUrl.toString());
  }

  @NotNull
  public static Definition loadWsdl(Reader in) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader reader = factory.newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    // No context URI is passed, so the document is read from the Reader with no base location.
    return reader.readWSDL(null, new InputSource(in));
  }

  @NotNull
  public static XmlSchema loadSchema(@NotNull Class<?> clazz, @NotNull String resourceName) {
    // The stream is closed in the finally block even when parsing throws, and closeQuietly ignores
    // errors on close.
    InputStream inputStream = clazz.getResourceAsStream(resourceName);
    try {
      XmlSchemaCollection schemaCol = new XmlSchemaCollection();
      StreamSource source = new StreamSource(inputStream);
      // Only the schema just read is returned; the temporary collection that parsed it is
      // discarded.
      return schemaCol.read(source, null);
    }
    finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  @NotNull
  public static XmlSchemaCollection loadSchemaCollection(@NotNull Class<?> clazz,
                                                         @NotNull String... resources) {
    XmlSchemaCollection result = new XmlSchemaCollection();
    for (String resource : resources) {
      // Resources are read in the order given into one shared collection, and each reader is
      // closed right after its read. The InputStreamReader decodes with the platform default
      // charset. No resources yields an empty collection.
      InputStream in = clazz.getResourceAsStream(resource);
      Reader reader = new InputStreamReader(in);
      try {
        result.read(reader, null);
      }
      finally {
        IOUtils.closeQuietly(reader);
      }
    }
    return result;
  }

  public static Iterable<QName> objectNames(@SuppressWarnings("TypeMayBeWeakened") XmlSchemaObjectTable types) {
    // The names come from types.getNames() and are handed to CollectionUtil.iterable.
    return CollectionUtil.iterable(types.getNames());
  }

  @NotNull
  public static XmlSchemaType getSchemaType(@NotNull XmlSchemaElement element) throws SchemaException {
    // A null schema type means the element's declared type did not resolve. For example,
    // type="tns:Foo" with no Foo defined throws SchemaException with the message "Undefined type
    // '{ns}Foo'" and carries the element's own QName.
    XmlSchemaType result = element.getSchemaType();
    if (result == null) {
      QName typeName = element.getSchemaTypeName();
      //noinspection UnusedDeclaration,UnusedAssignment
      String name = element.getName();
      throw new SchemaException("Undefined type '" + typeName + '\'', element.getQName(), null);
    }
    return result;
  }

  private SchemaUtils() {
  }
}
