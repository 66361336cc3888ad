/*
 * Loads WSDL definitions and XML Schema documents from URLs, readers or classpath resources into
 * the WSDL4J and Apache XmlSchema models, then exposes that model's collections as typed Iterables
 * for for-each loops. A typical path is loadWsdl, then getSchemaCollection to compile the schemas
 * embedded in the WSDL, getPort to pick a port type, and elements, attributes and getSchemaType to
 * walk declared types. getSchemaType and isRequired turn a missing type or an attribute's use into
 * an exception or a boolean. The class keeps no state and cannot be instantiated.
 */
package com.weldezo.is.persistence.util;

import com.weldezo.is.util.collections.CollectionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;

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
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SchemaUtils {

  /**
   * All schemas from the types section go into one fresh collection, in document order, and that
   * collection is returned rather than any single schema.
   */
  public static XmlSchemaCollection getSchemaCollection(Definition definition) {
    XmlSchemaCollection result = new XmlSchemaCollection();
    Types types = definition.getTypes();
    for (Object obj: types.getExtensibilityElements()) {
      // Each extensibility element under types must be a WSDL4J Schema; any other kind fails this
      // cast with ClassCastException.
      Schema schema = (Schema) obj;
      Element el = schema.getElement();
      result.read(el);
    }
    return result;
  }

  @NotNull
  public static PortType getPort(@NotNull Definition definition, @NotNull QName qName) {
    PortType port = definition.getPortType(qName);
    // An unknown QName yields null here, which is turned into an IllegalArgumentException naming
    // the QName so callers get a non-null result.
    if (port == null) {
      throw new IllegalArgumentException("Port not found: " + qName);
    }
    return port;
  }

  @NotNull
  public static Definition loadWsdl(@NotNull URL wsdlUrl) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader reader = factory.newWSDLReader();
    // Turning verbose off keeps the reader from printing progress messages while it parses.
    reader.setFeature("javax.wsdl.verbose", false);
    return reader.readWSDL(wsdlUrl.toString());
  }

  @NotNull
  public static Definition loadWsdl(Reader in) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader reader = factory.newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    // No document base URI is passed, so relative imports inside the WSDL have no location to
    // resolve against.
    return reader.readWSDL(null, new InputSource(in));
  }

  @NotNull
  public static XmlSchema loadSchema(@NotNull Class<?> clazz, @NotNull String resourceName) {
    InputStream inputStream = clazz.getResourceAsStream(resourceName);
    try {
      // A new collection on each call means the returned schema is read on its own, without other
      // schemas loaded alongside it.
      XmlSchemaCollection schemaCol = new XmlSchemaCollection();
      StreamSource source = new StreamSource(inputStream);
      return schemaCol.read(source, null);
    } finally {
      // Runs even when read throws; closeQuietly ignores a null stream and swallows close errors.
      IOUtils.closeQuietly(inputStream);
    }
  }

  @NotNull
  public static XmlSchemaCollection loadSchemaCollection(@NotNull Class<?> clazz, @NotNull String...resources) {
    // Resources are read in the given order into one shared collection; an empty argument list
    // returns an empty collection.
    XmlSchemaCollection result = new XmlSchemaCollection();
    for (String resource : resources) {
      InputStream in = clazz.getResourceAsStream(resource);
      if (in == null) {
        URL url = clazz.getResource(resource);
        // The message also reports what getResource resolves the same name to, to help find a
        // wrong path.
        String message = "Resource " + resource + " (resolved to: " + url + ") not found";
        throw new IllegalArgumentException(message);
      }
      // No charset is given, so the bytes are decoded with the platform default charset.
      Reader reader = new InputStreamReader(in);
      try {
        result.read(reader, null);
      } finally {
        // Closing the reader also closes the underlying resource stream.
        IOUtils.closeQuietly(reader);
      }
    }
    return result;
  }

  @NotNull
  public static Iterable<XmlSchemaElement> elements(@NotNull XmlSchemaComplexType type) {
    XmlSchemaParticle particle = type.getParticle();
    // A complex type with no particle, such as one with only attributes, yields an empty Iterable
    // rather than null.
    if (particle == null) {
      return Collections.emptySet();
    }
    // Only sequence content is supported; the assert fires only when assertions are enabled,
    // otherwise a choice or all particle fails at the cast below.
    assert particle instanceof XmlSchemaSequence: type + ": " + particle.getClass().toString();
    return elements((XmlSchemaSequence) particle);
  }

  @NotNull
  public static Iterable<XmlSchemaElement> elements(@NotNull XmlSchemaSequence sequence) {
    //noinspection unchecked
    return CollectionUtil.<XmlSchemaElement>iterable(sequence.getItems().getIterator());
  }

  @NotNull
  public static Iterable<XmlSchemaObject> objects(@NotNull XmlSchemaObjectCollection objects) {
    // Items are presented as XmlSchemaObject without checking their concrete kind.
    return CollectionUtil.<XmlSchemaObject>iterable(objects.getIterator());
  }

  @NotNull
  public static Iterable<QName> objectNames(@NotNull XmlSchemaObjectTable types) {
    return CollectionUtil.iterable(types.getNames());
  }

  @SuppressWarnings({"unchecked"})
  public static Iterable<XmlSchemaType> schemaTypes(XmlSchema schema) {
    // Yields the values of the schema's type table; unlike the other helpers, the parameter is not
    // marked NotNull, yet a null schema cannot be dereferenced.
    return CollectionUtil.iterable(schema.getSchemaTypes().getValues());
  }

  @NotNull
  public static Iterable<XmlSchemaAttribute> attributes(@NotNull XmlSchemaComplexType type) {
    //noinspection unchecked
    return CollectionUtil.<XmlSchemaAttribute>iterable(type.getAttributes().getIterator());
  }

  @NotNull
  public static XmlSchemaType getSchemaType(@NotNull XmlSchemaElement element) throws SchemaException {
    // Null means the element's type was not resolved; a SchemaException carries the element name,
    // the declared type name and the element QName. Example: element "id" with type {urn:x}Foo
    // gives "Undefined type for 'id': '{urn:x}Foo'".
    XmlSchemaType result = element.getSchemaType();
    if (result == null) {
      QName typeName = element.getSchemaTypeName();
      String elementName = element.getName();
      throw new SchemaException("Undefined type for '" + elementName + "': '" + typeName + '\'', element.getQName(), null);
    }
    return result;
  }

  public static boolean isRequired(@NotNull XmlSchemaAttribute attribute) {
    // Only "required" returns true; "optional" and "prohibited" both give false.
    return "required".equals(attribute.getUse().getValue());
  }

  private SchemaUtils() {
  }
}
