/*
 * Turns the types of an XML Schema collection into a Mappings table that pairs each type's QName
 * with a Java target class and a serializer. A fixed set of XSD built-in names is seeded first:
 * some have real serializers, and the others map to Void with a ThrowingSerializer. getProduct
 * walks every named type and resolves each through getMapping. getMapping looks up a
 * SerializerBuilderTemplate and registers a SerializerProxy-backed Mapping before building, then
 * feeds the schema's attributes, sequences, list types and enumeration facets into the template's
 * builder. The shared mappings map acts as cache and recursion guard, and the anyType proxy is
 * initialized only once the finished Mappings exists.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.serializers.AnyTypeSerializer;
import com.weldezo.is.remoting.serializers.FloatArraySerializer;
import com.weldezo.is.remoting.serializers.IntArraySerializer;
import com.weldezo.is.remoting.serializers.LongArraySerializer;
import com.weldezo.is.remoting.serializers.QNameSerializer;
import com.weldezo.is.remoting.serializers.SchemaArraySerializer;
import com.weldezo.is.remoting.serializers.SchemaNullableValueSerializer;
import com.weldezo.is.remoting.serializers.SerializerProxy;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.util.SchemaMapEntry;
import com.weldezo.is.remoting.util.SchemaUtils;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.MapEntry;
import com.weldezo.is.util.serializers.LongSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;
import com.weldezo.is.util.serializers.ThrowingSerializer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeList;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.jetbrains.annotations.NotNull;

/**
 * Not thread-safe by construction: the mappings and templates maps are plain instance state that
 * getMapping mutates while building, so one instance serves one build.
 */
public class SchemaProcessor implements Factory<Mappings> {
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(SchemaProcessor.class.getName());

  /**
   * Cache of every resolved type, keyed by QName. It holds the standard entries from the
   * constructor, plus proxy-backed entries that registerMapping and getMapping add before the
   * matching serializer is built.
   */
  private final Map<QName, Mapping<?>> mappings = CollectionUtil.map();

  @NotNull
  private final Map<QName, Mapping<?>> standardMappings;
  /**
   * Registers an XSD built-in name as Void with a ThrowingSerializer. getMapping then finds an
   * existing entry for that name and never looks for a template or schema type for it.
   */
  private static MapEntry<QName,Mapping<?>> unsupported(@NotNull String name) {
    QName qName = new QName("http://www.w3.org/2001/XMLSchema", name);
    ThrowingSerializer<Void> serializer = ThrowingSerializer.throwingSerializer();
    Mapping<Void> mapping = Mapping.mapping(qName, Void.class, serializer);
    return CollectionUtil.mapEntry(qName, mapping);
  }

  /**
   * The target class is passed through as given, so "int" maps to int.class, a primitive. That
   * primitive class is what later steers getArraySerializer to IntArraySerializer.
   */
  private static <T> MapEntry<QName, Mapping<?>> mapEntry(@NotNull String name, @NotNull Class<T> targetClass, @NotNull Serializer<T> serializer) {
    QName qName = new QName("http://www.w3.org/2001/XMLSchema", name);
    Mapping<T> mapping = Mapping.mapping(qName, targetClass, serializer);
    return CollectionUtil.mapEntry(qName, mapping);
  }

  /**
   * Created here with an uninitialized delegate and stored under anyType in the standard map. It
   * must be declared above the initializer block, because instance initializers run in textual
   * order and the block reads this field. getProduct calls init on it.
   */
  SerializerProxy<Object> anyTypeSerializerProxy = SerializerProxy.serializerProxy(Mappings.ANY_TYPE);

  {
    // Raw MapEntry array passed to mapOf, giving the built-in entries that the constructor copies
    // into mappings.
    Map<QName, Mapping<?>> mappingMap = CollectionUtil.mapOf(new MapEntry[]{
      mapEntry("int", int.class, Serializers.intSerializer()),
      mapEntry("double", double.class, Serializers.doubleSerializer()),
      mapEntry("long", long.class, LongSerializer.longSerializer()),
      mapEntry("string", String.class, StringSerializer.stringSerializer()),
      mapEntry("boolean", boolean.class, Serializers.booleanSerializer()),
      mapEntry("float", float.class, Serializers.floatSerializer()),
      mapEntry("byte", byte.class, Serializers.byteSerializer()),
      mapEntry("short", short.class, Serializers.shortSerializer()),
      mapEntry("QName", QName.class, QNameSerializer.qNameSerializer()),
      mapEntry("anyType", Object.class, anyTypeSerializerProxy),

      unsupported("positiveInteger"),
      unsupported("IDREF"),
      unsupported("Name"),
      unsupported("ENTITIES"),
      unsupported("duration"),
      unsupported("unsignedLong"),
      unsupported("language"),
      unsupported("unsignedByte"),
      unsupported("integer"),
      unsupported("negativeInteger"),
      unsupported("IDREFS"),
      unsupported("unsignedInt"),
      unsupported("decimal"),
      unsupported("normalizedInt"),
      unsupported("normalizedString"),
      unsupported("token"),
      unsupported("hexBinary"),
      unsupported("gMonthDay"),
      unsupported("time"),
      unsupported("gYear"),
      unsupported("base64Binary"),
      unsupported("ENTITY"),
      unsupported("gMonth"),
      unsupported("ID"),
      unsupported("dateTime"),
      unsupported("NOTATION"),
      unsupported("nonPositiveInteger"),
      unsupported("NMTOKENS"),
      unsupported("NCName"),
      unsupported("anyURI"),
      unsupported("gDay"),
      unsupported("anySimpleType"),
      unsupported("gYearMonth"),
      unsupported("NMTOKEN"),
      unsupported("date"),
      unsupported("nonNegativeInteger"),
      unsupported("unsignedShort")});
    // standardMappings is final and is assigned only here, so every constructor of this class sees
    // it filled before its own body runs.
    standardMappings = mappingMap;
  }

  @NotNull
  private static final Map<QName, SerializerBuilderTemplate<?>> STANDARD_TEMPLATES = CollectionUtil.mapOf(new MapEntry[0]);

  private static <T> MapEntry<QName, SerializerBuilderTemplate<?>> standardType(String name, Class<T> targetClass, Serializer<T> serializer) {
    return mapEntry(
      "http://www.w3.org/2001/XMLSchema", name,
      SimpleTypeSerializerBuilder.simpleTypeSerializerBuilderTemplate(
        new QName("http://www.w3.org/2001/XMLSchema", name), targetClass,
        serializer));
  }

  /**
   * Wraps a template under a QName in the given namespace. The local variable only pins the
   * generic type T for CollectionUtil.mapEntry.
   */
  @SuppressWarnings({"ClassEscapesDefinedScope"})
  @NotNull
  private static <T> MapEntry<QName, SerializerBuilderTemplate<?>> mapEntry(String uri, String name, SerializerBuilderTemplate<T> template) {
    QName key = new QName(uri, name);
    SerializerBuilderTemplate<T> value = template;
    return CollectionUtil.mapEntry(key, value);
  }

  @NotNull
    public static <K,V> Class<MapEntry<K,V>> genericClass(Class<K> keyClass, Class<V> valueClass){
    return ClassUtil.genericCast(MapEntry.class);
  }

  @NotNull
  private final Map<QName, SerializerBuilderTemplate<?>> templates = CollectionUtil.map();

  private final XmlSchemaCollection schemaCollection;

  /**
   * The caller's templates are copied after STANDARD_TEMPLATES. If both hold the same QName, the
   * caller's template wins.
   */
  public SchemaProcessor(@NotNull Map<QName, SerializerBuilderTemplate<?>> templates, @NotNull XmlSchemaCollection schemaCollection) {
    this.schemaCollection = schemaCollection;
    this.templates.putAll(STANDARD_TEMPLATES);
    this.templates.putAll(templates);

    // Seeding the cache means built-in XSD names resolve immediately in getMapping, without
    // needing a template or a schema type.
    mappings.putAll(standardMappings);
  }

  /**
   * Builds a serializer for a type name that must not yet be cached, which the assert checks only
   * when assertions are enabled. A name with a template goes through buildSerializerFromTemplate.
   * Otherwise the name must be a complex type whose base type has a template. Any SchemaException
   * has this name passed to prependPath on the way out.
   */
  @NotNull
  private <T> Serializer<T> buildSerializer(QName name) throws SchemaException {
    try {
      assert !mappings.containsKey(name) : name;
      if (templates.containsKey(name)) {
        SerializerBuilderTemplate<T> template = (SerializerBuilderTemplate<T>) getTemplate(name);
        return buildSerializerFromTemplate(name, template);
      } else {
        XmlSchemaType type = schemaCollection.getTypeByQName(name);

        if (type instanceof XmlSchemaComplexType) {
          XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;

          QName baseName = complexType.getBaseSchemaTypeName();

          if (templates.containsKey(baseName)) {
            SerializerBuilderTemplate<T> template = (SerializerBuilderTemplate<T>) getTemplate(name);

            // The proxy is registered before buildRestrictedSerializer runs. An element that
            // refers back to this type therefore finds the cached proxy instead of recursing into
            // buildSerializer again, where the assert would trip.
            SerializerProxy<T> proxy = registerMapping(name, template);

            proxy.init(buildRestrictedSerializer(complexType, template));

            return proxy;
          } else {
            throw new SchemaException("No mappings", name, null);
          }
        }
        // Reached for any schema type that is not an XmlSchemaComplexType.
        throw new SchemaException("Unsupported type", type.getQName(), null);
      }
    } catch (SchemaException e) {
      throw e.prependPath(name);
    }
  }

  /**
   * Expects simple content that is a restriction whose facets are all enumerations. Any other
   * facet makes the cast throw ClassCastException. The base type name goes to the builder before
   * the facets do.
   */
  private <T> Serializer<T> buildSerializer(@NotNull XmlSchemaSimpleType type, @NotNull SerializerBuilderTemplate<T> template) {
    SerializerBuilder<T> builder = template.getBuilder(this);
    XmlSchemaSimpleTypeContent content = type.getContent();
    XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
    QName baseType = restriction.getBaseTypeName();
    builder.setBaseType(baseType);

    XmlSchemaObjectCollection facets = restriction.getFacets();
    for (int i = 0; i < facets.getCount(); i++) {
      XmlSchemaEnumerationFacet facet = (XmlSchemaEnumerationFacet) facets.getItem(i);
      Object value = facet.getValue();
      // The facet's position is passed as the index. For facets "A", "B", "C" the builder receives
      // (0, "A"), (1, "B"), (2, "C"), so the order of the enumeration in the schema is kept.
      builder.addEnumRestriction(i, value);
    }
    return builder.getProduct();
  }

  /**
   * Handles a complexContent restriction whose particle is a sequence; other shapes fail with
   * ClassCastException at the casts. Each element's type is built through buildSerializer(QName)
   * and added with the template's own target class. On failure, the complex type's QName is passed
   * to prependPath.
   */
  @NotNull
  private <T> Serializer<T> buildRestrictedSerializer(
    @NotNull XmlSchemaComplexType complexType, @NotNull SerializerBuilderTemplate<T> template) throws SchemaException {
    try {
      SerializerBuilder<T> builder = template.getBuilder(this);
      XmlSchemaContentModel contentModel = complexType.getContentModel();
      XmlSchemaContent content = contentModel.getContent();
      XmlSchemaComplexContentRestriction restriction = (XmlSchemaComplexContentRestriction) content;
      XmlSchemaParticle particle = restriction.getParticle();
      XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
      XmlSchemaObjectCollection items = sequence.getItems();
      Class<T> targetClass = template.getTargetClass();
      for (int i = 0; i < items.getCount(); i++) {
        XmlSchemaObject item = items.getItem(i);
        XmlSchemaElement element = (XmlSchemaElement) item;
        QName itemTypeName = element.getSchemaTypeName();
        // buildSerializer asserts the item type is not cached yet. An element type that is already
        // resolved is therefore only accepted when assertions are disabled.
        Serializer<T> serializer = buildSerializer(itemTypeName);
        builder.addRestriction(element.getName(), targetClass, serializer);
      }
      return builder.getProduct();
    } catch (SchemaException e) {
      throw e.prependPath(complexType.getQName());
    }
  }

  /**
   * Stores a Mapping whose serializer is a fresh, uninitialized proxy, replacing any entry under
   * that name. The caller owns the returned proxy and must init it once the real serializer is
   * built.
   */
  private <T> SerializerProxy<T> registerMapping(QName name, SerializerBuilderTemplate<T> template) {
    //noinspection unchecked
    Class<T> clazz = template.getTargetClass();
    SerializerProxy<T> proxy = SerializerProxy.serializerProxy(name);
    mappings.put(name, Mapping.mapping(name, clazz, proxy));
    return proxy;
  }

  /**
   * Attributes are fed to the builder before the particle's elements, so the builder sees members
   * in that order.
   */
  private <T> Serializer<T> buildSerializer(@NotNull XmlSchemaComplexType type, @NotNull SerializerBuilderTemplate<T> template) throws SchemaException {
    SerializerBuilder<T> builder = template.getBuilder(this);

    processAttributes(builder, type.getAttributes());
    processComplexType(type, builder);

    return builder.getProduct();
  }

    /**
     * A null particle, as in an empty or attributes-only type, adds no elements. Only a sequence
     * is accepted; choice, all or any other particle throws UnsupportedOperationException.
     */
    private <T> void processComplexType(@NotNull XmlSchemaComplexType type, @NotNull SerializerBuilder<T> builder) throws SchemaException {
      XmlSchemaParticle particle = type.getParticle();
      if (particle != null) {
        //noinspection InstanceofIncompatibleInterface
        if (particle instanceof XmlSchemaSequence) {
          XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
          processSequence(sequence, builder);
        } else {
          throw new UnsupportedOperationException(particle.getClass().toString());
        }
      }
    }

  /**
   * Variant used for a wrapper element with an anonymous type. Scalar items are added under their
   * own names, but repeated items are added as an array under elementName, the wrapper's name.
   */
  private void processSequence(String elementName, XmlSchemaSequence sequence, SerializerBuilder<?> builder) throws SchemaException {
    XmlSchemaObjectCollection items = sequence.getItems();
    for (XmlSchemaObject item : CollectionUtil.iterable((Iterator<XmlSchemaObject>) items.getIterator())) {
      XmlSchemaElement element = (XmlSchemaElement) item;
      String name = element.getName();
      QName typeName = element.getSchemaTypeName();
      // An element with no type name carries an inline type, which is resolved and handled as an
      // anonymous type.
      if (typeName == null) {
        XmlSchemaType type = SchemaUtils.getSchemaType(element);
        processAnonymousType(name, type, builder);
      } else {
        Mapping<Object> mapping = getMapping(typeName);
        // Only maxOccurs == 1 counts as a single value; anything else, including unbounded,
        // becomes an array. For example, minOccurs="0" with maxOccurs="1" on a string gives a
        // nullable string serializer.
        if (element.getMaxOccurs() == 1) {
          Serializer<Object> serializer = mapping.serializer;

          if (element.getMinOccurs() == 0) {
            serializer = nullableSerializer(serializer);
          }

          Class<Object> targetClass = mapping.targetClass;

          //noinspection unchecked
          builder.addElement(name, targetClass, serializer);
        } else {
          addArrayElement(elementName, mapping, builder);
        }
      }
    }
  }

    /**
     * Main sequence walk for a named complex type. Each element becomes one builder member: either
     * a scalar, a nullable scalar when minOccurs is 0, an array, or the result of an inline
     * anonymous type.
     */
    private void processSequence(XmlSchemaSequence sequence, SerializerBuilder<?> builder) throws SchemaException {
      XmlSchemaObjectCollection items = sequence.getItems();
      for (XmlSchemaObject item : CollectionUtil.iterable((Iterator<XmlSchemaObject>) items.getIterator())) {
        XmlSchemaElement element = (XmlSchemaElement) item;
        String name = element.getName();
        QName typeName = element.getSchemaTypeName();
        if (typeName == null) {
          XmlSchemaType type = SchemaUtils.getSchemaType(element);
          processAnonymousType(name, type, builder);
        } else {
          Mapping<Object> mapping = getMapping(typeName);
          if (element.getMaxOccurs() == 1) {
            Serializer<Object> serializer = mapping.serializer;

            if (element.getMinOccurs() == 0) {
              serializer = nullableSerializer(serializer);
            }

            Class<Object> targetClass = mapping.targetClass;

            //noinspection unchecked
            builder.addElement(name, targetClass, serializer);
          } else {
            // Unlike the wrapper variant, a repeated element here is added as an array under its
            // own name.
            addArrayElement(name, mapping, builder);
          }
        }
      }
    }

  /**
   * Derives the array class from the component mapping, e.g. int.class gives int[].class, and
   * pairs it with the serializer that getArraySerializer chooses.
   */
  private <T> void addArrayElement(String name, Mapping<T> mapping, SerializerBuilder<?> builder) throws SchemaException {
    Class<T[]> targetClass = ClassUtil.arrayClass(mapping.targetClass);
    Serializer<T[]> arraySerializer = getArraySerializer(mapping);
    builder.addArrayElement(name, targetClass, arraySerializer);
  }

    /**
     * Accepts only an inline complex type whose particle is a sequence of exactly one element. The
     * count is enforced only by an assert, and index 0 is read regardless. Any other shape throws
     * AssertionError.
     */
    private void processAnonymousType(@NotNull String name, @NotNull XmlSchemaType type, @NotNull SerializerBuilder<?> builder) throws SchemaException {
      if (type instanceof XmlSchemaComplexType) {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
        XmlSchemaParticle particle = complexType.getParticle();
        if (particle instanceof XmlSchemaSequence) {
          XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
          XmlSchemaObjectCollection items = sequence.getItems();
          assert items.getCount() == 1 : items.getCount() + " is not supported yet";
          XmlSchemaElement item = (XmlSchemaElement) items.getItem(0);
          QName itemTypeName = item.getSchemaTypeName();
          // A typed single item means the inline type is a wrapper around a list of that type. An
          // untyped item is taken to be a map entry with its own inline type.
          if (itemTypeName != null) {
            processSequence(name, sequence, builder);
          } else {
            processSchemaMap(name, item, builder);
          }
        } else {
          throw new AssertionError(particle.getClass());
        }
      } else {
        throw new AssertionError(type.getClass());
      }
    }

  /**
   * Builds a serializer for a map written as an array of entries. The entry's inline complex type
   * is processed into a bean builder for SchemaMapEntry registered as Mappings.MAP. The array is
   * then added with the int mapping as the length serializer. On failure, name is passed to
   * prependPath.
   */
  private <K, V> void processSchemaMap(@NotNull String name, @NotNull XmlSchemaElement item, @NotNull SerializerBuilder<?> builder) throws SchemaException {
    try {
      // Checked only when assertions are enabled; the entry element is expected to be named
      // "entry".
      assert "entry".equals(item.getName()) : item.getName();
      XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(item);
      XmlSchemaComplexType schemaType = (XmlSchemaComplexType) xmlSchemaType;
      Class<SchemaMapEntry<K,V>> componentClass = ClassUtil.genericCast(SchemaMapEntry.class);
      SerializerBuilder<SchemaMapEntry<K, V>> entryBuilder = BeanSerializerBuilder.beanSerializerBuilder(Mappings.MAP, componentClass);
      // The entry type's particle supplies its members, normally key and value. Its attributes are
      // not processed here.
      processComplexType(schemaType, entryBuilder);
      Serializer<SchemaMapEntry<K, V>> serializer = entryBuilder.getProduct();
      Mapping<Integer> intMapping = getMapping(Mappings.INT);
      builder.addArrayElement(name, ClassUtil.arrayClass(componentClass),
                              SchemaArraySerializer.schemaArraySerializer(componentClass, intMapping.serializer, serializer));
    } catch (SchemaException e) {
      throw e.prependPath(name);
    }
  }

    /**
     * Wraps any serializer with the serializer of the boolean mapping, which is always present
     * because boolean is seeded as a standard entry.
     */
    private <T> Serializer<T> nullableSerializer(Serializer<T> serializer) {
      Mapping<Boolean> booleanMapping = getMapping(Mappings.BOOLEAN);
      return SchemaNullableValueSerializer.schemaNullableValueSerializer(booleanMapping.serializer, serializer);
    }

    /**
     * Returns the cached mapping or builds one on first request. The build goes through the
     * template that getTemplate returns for the name. SchemaException is rethrown as
     * AssertionError, so callers need not declare the checked exception.
     */
    public <T> Mapping<T> getMapping(@NotNull QName typeName) {
      try {
        //noinspection unchecked
        Mapping<T> result = (Mapping<T>) mappings.get(typeName);
        if (result == null) {
          // The mapping is registered with a proxy before its serializer is built, so recursive types resolve to it
          //noinspection unchecked
          SerializerBuilderTemplate<T> template = getTemplate(typeName);
          Class<T> targetClass = template.getTargetClass();
          SerializerProxy<T> serializerProxy = SerializerProxy.serializerProxy(typeName);
          result = Mapping.mapping(typeName, targetClass, serializerProxy);
          // buildSerializerFromTemplate then calls registerMapping, which replaces this entry with
          // a second proxy. The mapping returned here keeps the first proxy, which after init
          // forwards to the second.
          mappings.put(typeName, result);
          Serializer<T> serializer = buildSerializerFromTemplate(typeName, template);
          serializerProxy.init(serializer);
        }
        return result;
      } catch (SchemaException e) {
        throw new AssertionError(e);
      }
    }

    /**
     * Registers a proxy under the name, then builds from the schema type of that name when it is
     * simple or complex. If the collection returns neither, no init call is made and the proxy is
     * returned as it is.
     */
    private <T> Serializer<T> buildSerializerFromTemplate(@NotNull QName name, @NotNull SerializerBuilderTemplate<T> template) throws SchemaException {
      SerializerProxy<T> proxy = registerMapping(name, template);

      XmlSchemaType type = schemaCollection.getTypeByQName(name);

      if (type instanceof XmlSchemaSimpleType) {
        proxy.init(buildSerializer((XmlSchemaSimpleType) type, template));
      } else if (type instanceof XmlSchemaComplexType) {
        proxy.init(buildSerializer((XmlSchemaComplexType) type, template));
      }
      return proxy;
    }

    /**
     * An explicitly supplied or standard template takes precedence; deriveTemplate is used only
     * when none is registered for the name.
     */
    private <T> SerializerBuilderTemplate<T> getTemplate(@NotNull QName qName) {
      //noinspection unchecked
      SerializerBuilderTemplate<T> template = (SerializerBuilderTemplate<T>) templates.get(qName);
      if (template == null) {
        template = deriveTemplate(qName);
      }
      return template;
    }

    private <T> SerializerBuilderTemplate<T> deriveTemplate(@NotNull QName qName) {
      Class<T> targetClass = findClass(qName);
      XmlJavaTypeAdapter adapterAnnotation = targetClass.getAnnotation(XmlJavaTypeAdapter.class);
      if (adapterAnnotation == null) {
        return BeanSerializerBuilder.beanSerializerBuilderTemplate(qName, targetClass);
      } else {
        return deriveTemplate(qName, targetClass, adapterAnnotation);
      }
    }

    /**
     * The annotation's type() is the class that is serialized as a bean. The adapter from value()
     * converts between it and the target class. Instantiation failures become AssertionError.
     */
    private static <T, P> SerializerBuilderTemplate<T> deriveTemplate(@NotNull QName qName, @NotNull Class<T> targetClass,
                                                                      @NotNull XmlJavaTypeAdapter adapterAnnotation) {
      try {
        Class<P> proxyClass = adapterAnnotation.type();
        SerializerBuilderTemplate<P> proxyTemplate = BeanSerializerBuilder.beanSerializerBuilderTemplate(qName, proxyClass);
        // newInstance needs an accessible no-argument constructor on the adapter class; otherwise
        // the catch blocks below are taken.
        XmlAdapter<P, T> adapter = (XmlAdapter<P, T>) adapterAnnotation.value().newInstance();
        return ProxySerializerBuilder.proxySerializerBuilderTemplate(qName, targetClass, proxyTemplate, adapter);
      } catch (InstantiationException e) {
        throw new AssertionError(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }

    private static <T> Class<T> findClass(QName qName) {
      throw new UnsupportedOperationException("findClass('" + qName.toString() + "')");
    }

  /**
   * Every item in the collection must be an XmlSchemaAttribute. Anything else, such as an
   * attribute group reference, throws AssertionError carrying that item.
   */
  private <T> void processAttributes(@NotNull SerializerBuilder<T> builder, @NotNull XmlSchemaObjectCollection attributes)
      throws SchemaException {
    for (int i = 0; i < attributes.getCount(); i++) {
        XmlSchemaObject item = attributes.getItem(i);
        if (!(item instanceof XmlSchemaAttribute)) {
          throw new AssertionError(item);
        }
        XmlSchemaAttribute attribute = (XmlSchemaAttribute) item;

        processAttribute(builder, attribute);
      }
    }

    /**
     * A named attribute type is treated as a scalar. An attribute without a type name is taken to
     * have an inline simple list type and becomes an array.
     */
    private <T> void processAttribute(@NotNull SerializerBuilder<T> builder, @NotNull XmlSchemaAttribute attribute) throws SchemaException {
      QName itemTypeName = attribute.getSchemaTypeName();
      if (itemTypeName != null) {
        processSimpleAttribute(builder, attribute, itemTypeName);
      } else {
        processArrayAttribute(builder, attribute);
      }
    }

    /**
     * Reads the inline simple type as a list and uses its item type for both the component class
     * and the element serializer.
     */
    private <T, P> void processArrayAttribute(SerializerBuilder<T> builder, XmlSchemaAttribute attribute) throws SchemaException {
      //noinspection ConstantConditions
      XmlSchemaSimpleType schemaType = attribute.getSchemaType();
      XmlSchemaSimpleTypeContent content = schemaType.getContent();
      XmlSchemaSimpleTypeList list = (XmlSchemaSimpleTypeList) content;
      QName itemType = list.getItemTypeName();
      Mapping<P> mapping = getMapping(itemType);
      String name = attribute.getName();
      Class<P> componentClass = mapping.targetClass;
      Serializer<P[]> arraySerializer = getArraySerializer(mapping);
      // Any use value other than "required", for example "optional", wraps the array serializer as
      // nullable.
      if (!"required".equals(attribute.getUse().getValue())) {
        arraySerializer = nullableSerializer(arraySerializer);
      }

      builder.addArrayAttribute(name, ClassUtil.arrayClass(componentClass), arraySerializer);
    }

  /**
   * The int mapping provides the length serializer. Primitive components need dedicated
   * serializers: float, int and long have one, and any other primitive such as double, boolean,
   * byte or short throws AssertionError. Reference components share SchemaArraySerializer.
   */
  private <T> Serializer<T[]> getArraySerializer(@NotNull Mapping mapping) throws SchemaException {
    Mapping<Integer> lengthMapping = getMapping(Mappings.INT);
    Serializer<Integer> lengthSerializer = lengthMapping.serializer;
    Class<T> componentClass = mapping.targetClass;
    Serializer componentSerializer = mapping.serializer;
    Serializer result;
    if (mapping.targetClass.isPrimitive()) {
      if (componentClass == float.class) {
        result = new FloatArraySerializer(componentSerializer, lengthSerializer);
      } else if (componentClass == int.class) {
        result = new IntArraySerializer(componentSerializer, lengthSerializer);
      } else if (componentClass == long.class) {
        result = new LongArraySerializer(componentSerializer, lengthSerializer);
      } else {
        throw new AssertionError("Support for " + componentClass + "[] serialization is not implemented yet");
      }
    } else {
      // Argument order differs from the primitive serializers: here it is class, length
      // serializer, component serializer, while those take the component serializer first.
      result = SchemaArraySerializer.schemaArraySerializer(componentClass, lengthSerializer, componentSerializer);
    }
    return result;
  }

    /**
     * Resolves the attribute's named type and adds it under the attribute's name. The value is
     * made nullable unless use is "required".
     */
    private <T, P> void processSimpleAttribute(@NotNull SerializerBuilder<T> builder, @NotNull XmlSchemaAttribute attribute, @NotNull QName itemTypeName)
      throws SchemaException {
      Mapping<P> mapping = getMapping(itemTypeName);
      String name = attribute.getName();
      Class<P> targetClass = mapping.targetClass;
      Serializer<P> serializer = mapping.serializer;
      if (!"required".equals(attribute.getUse().getValue())) {
        serializer = nullableSerializer(serializer);
      }

      builder.addAttribute(name, targetClass, serializer);
    }

  /**
   * Resolves every named type in every schema, collects all cached mappings into a MappingsImpl,
   * and then initializes the anyType proxy with that result.
   */
  @Override
  @NotNull
  public Mappings getProduct() {
    for (XmlSchema schema : schemaCollection.getXmlSchemas()) {
      XmlSchemaObjectTable types = schema.getSchemaTypes();
      // Each call may build several mappings at once, since building one type resolves the types
      // it references; names already cached are returned unchanged.
      for (QName name : SchemaUtils.objectNames(types)) {
        getMapping(name);
      }
    }
    // Copies every cached value, including the standard and Void entries, not only the types found
    // in the schemas.
    List<Mapping<?>> mappings = CollectionUtil.list();
    //noinspection ForLoopReplaceableByForEach
    for (Iterator<Mapping<?>> iterator = this.mappings.values().iterator(); iterator.hasNext();) {
      mappings.add(iterator.next());
    }
    Mappings result = new MappingsImpl(mappings);
    // Has to run after MappingsImpl exists, because AnyTypeSerializer is given the finished table.
    // Serializers built earlier reach it only through this proxy.
    anyTypeSerializerProxy.init(AnyTypeSerializer.anyTypeSerializer(result));
    return result;
  }

  private XmlSchemaType getXmlType(QName qName) {
    return schemaCollection.getTypeByQName(qName);
  }

}
