/*
 * Builds a Serializer for one bean class by matching each property that a schema walk reports
 * against accessors found on that class. The constructor records accessors keyed by XML name,
 * first from public or JAXB-annotated fields and then from JavaBean read and write methods. Each
 * later add call looks up that name's getter and setter and compares the property's Java type with
 * the reported class. From that it picks a plain, list, map or adapter-converting handler and
 * appends it. getProduct passes the handlers, in the order the add calls came, to BeanSerializer.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.builders.SerializerBuilderAdapter;
import com.weldezo.is.remoting.handlers.ListPropertySerializationHandler;
import com.weldezo.is.remoting.handlers.MapPropertySerializationHandler;
import com.weldezo.is.remoting.handlers.PropertySerializationHandler;
import com.weldezo.is.remoting.handlers.SerializationHandler;
import com.weldezo.is.remoting.serializers.BeanSerializer;
import com.weldezo.is.remoting.serializers.ConvertingSerializer;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplateAdapter;
import com.weldezo.is.remoting.util.FieldGetter;
import com.weldezo.is.remoting.util.FieldSetter;
import com.weldezo.is.remoting.util.Getter;
import com.weldezo.is.remoting.util.MethodGetter;
import com.weldezo.is.remoting.util.MethodSetter;
import com.weldezo.is.remoting.util.ServiceUtil;
import com.weldezo.is.remoting.util.Setter;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.serializers.Serializer;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public class BeanSerializerBuilder<T> extends SerializerBuilderAdapter<T> {

  @NotNull
  private final Class<T> beanClass;


  /**
   * Filled only by the constructor's scans and read by getHandler, keyed by the same names as
   * setters.
   */
  @NotNull
  private final NullSafeMap<String, Getter<T, ?>> getters = CollectionUtil.nullSafeMap();

  /**
   * Appended to by every add call, so its order is the call order that getProduct hands on.
   */
  @NotNull
  private final List<SerializationHandler<T>> handlers = CollectionUtil.list();

  @NotNull
  private final QName qName;

  @NotNull
  private final NullSafeMap<String, Setter<T, ?>> setters = CollectionUtil.nullSafeMap();

  /**
   * The adapters given on the fields themselves (the use site), by property name.
   */
  @NotNull
  private final Map<String, XmlJavaTypeAdapter> fieldAdapters = CollectionUtil.map();


  @NotNull
  public static <T> SerializerBuilderTemplate<T> beanSerializerBuilderTemplate(@NotNull QName qName,
                                                                               @NotNull Class<T> beanClass) {
    // Each getBuilder call builds a fresh builder from the qName and targetClass passed to it, not
    // those given to the template, and the schemaProcessor is not used.
    return new SerializerBuilderTemplateAdapter<T>(qName, beanClass) {
      @Override
      @NotNull
      public SerializerBuilder<T> getBuilder(@NotNull QName qName, @NotNull Class<T> targetClass,
                                             @NotNull SchemaProcessor schemaProcessor) {
        return BeanSerializerBuilder.beanSerializerBuilder(qName, targetClass);
      }
    };
  }

  @NotNull
  public static <T> SerializerBuilder<T> beanSerializerBuilder(@NotNull QName qName, @NotNull Class<T> beanClass) {
    return new BeanSerializerBuilder<T>(qName, beanClass);
  }

  @NotNull
  @Override
  public String toString() {
    return qName + "{" + beanClass + '}';
  }

  @Override
  @NotNull
  public Serializer<T> getProduct() {
    // Uses whatever handlers exist at call time; called before any add call, the bean serializer
    // gets an empty list.
    return BeanSerializer.beanSerializer(beanClass, handlers);
  }

  @Override
  public <A> void addAttribute(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    // Attributes and elements take the same path: only the name, class and serializer decide the
    // handler, not the XML kind.
    addPropertyHandler(name, clazz, serializer);
  }

  @Override
  public <T> void addArrayAttribute(@NotNull String name,
                                    @NotNull Class<T[]> clazz,
                                    @NotNull Serializer<T[]> serializer) {
    addArrayPropertyHandler(name, clazz, serializer);
  }

  @Override
  public <T> void addElement(@NotNull String name, @NotNull Class<T> clazz, @NotNull Serializer<T> serializer) {
    addPropertyHandler(name, clazz, serializer);
  }

  @Override
  public <T> void addArrayElement(@NotNull String name, @NotNull Class<T[]> targetClass, @NotNull Serializer<T[]> arraySerializer) {
    addArrayPropertyHandler(name, targetClass, arraySerializer);
  }

  private <A> void addArrayPropertyHandler(String name, Class<A[]> clazz, Serializer<A[]> serializer) {
    // An array class reaches getHandler like any other: it matches a plain array-typed property by
    // equivalence, and a GenericArrayType property takes the serializer unchanged.
    addPropertyHandler(name, clazz, serializer);
  }

  @NotNull
  private SerializationHandler<T> getHandler(@NotNull String name,
                                             @NotNull Class clazz,
                                             @NotNull Serializer serializer) {
    // The name must be the XML name the scan stored, after any annotation renaming, or the lookup
    // misses.
    Setter setter = setter(name);
    Getter getter = getter(name);

    // With assertions enabled, a getter and setter for one name must report the same Type, for
    // example a field setter left behind under a read method of another type fails here.
    assert getter.type().equals(setter.type());

    Type propType = getter.type();
    // An adapter on the field wins, as in ServiceUtil.resolveAdapter: the schema type is its value
    // type, unless the scanner's proxy template has already converted to the property's class.
    XmlJavaTypeAdapter fieldAdapter = fieldAdapters.get(name);
    // For a field typed List<Foo> this yields List; a TypeVariable or GenericArrayType is not a
    // Class, so the field-adapter branch below never applies to them.
    Type propClass = propType instanceof ParameterizedType ? ((ParameterizedType) propType).getRawType() : propType;
    // Example: a field Foo with @XmlJavaTypeAdapter reported with a different value class gets its
    // serializer wrapped in a converter built from a new instance of the adapter; if the reported
    // class already equals Foo, no wrapping is done.
    if (fieldAdapter != null && propClass instanceof Class && !ClassUtil.isEquivalent(clazz, (Class) propClass)) {
      XmlAdapter adapter = (XmlAdapter) ClassUtil.newInstance(fieldAdapter.value());
      return PropertySerializationHandler.propertySerializationHandler(getter, setter,
          ConvertingSerializer.convertingSerializer(serializer, adapter));
    }
    // Type variables and generic arrays skip every type check and use the serializer as given.
    if (propType instanceof TypeVariable) {
      return PropertySerializationHandler.propertySerializationHandler(getter, setter, serializer);
    } else if (propType instanceof GenericArrayType) {
      return PropertySerializationHandler.propertySerializationHandler(getter, setter, serializer);
    } else if (propType instanceof ParameterizedType) {
      Class rawType = (Class) ((ParameterizedType) propType).getRawType();

      // Example: property List<Foo> reported as List uses the plain handler; reported as Foo it
      // falls to the List branch. Map is tested before List.
      if (ClassUtil.isEquivalent(clazz, rawType)) {
        return PropertySerializationHandler.propertySerializationHandler(getter, setter, serializer);
      } else if (Map.class.isAssignableFrom(rawType)) {
        return MapPropertySerializationHandler.mapPropertySerializationHandler(getter, setter, serializer);
      } else if (List.class.isAssignableFrom(rawType)) {
        return ListPropertySerializationHandler.listPropertySerializationHandler(getter, setter, serializer);
      } else {
        throw new AssertionError(propType.getClass() + " " + clazz);
      }
    } else {
      // A plain class is accepted only if equivalent to the reported class or carrying an adapter
      // on the class itself.
      if (ClassUtil.isEquivalent(clazz, (Class) propType)) {
        return PropertySerializationHandler.propertySerializationHandler(getter, setter, serializer);
      } else {
        Class propClazz = (Class) propType;
        // Unlike the field-adapter case above, this annotation sits on the property's class, and a
        // new adapter instance is made for each handler.
        if (propClazz.isAnnotationPresent(XmlJavaTypeAdapter.class)) {
          XmlJavaTypeAdapter adapterAnnotation =
            (XmlJavaTypeAdapter) propClazz.getAnnotation(XmlJavaTypeAdapter.class);
          if (adapterAnnotation != null) {
            // With assertions enabled, the adapter's declared type must be exactly the reported
            // class.
            assert adapterAnnotation.type() == clazz;
            Class<? extends XmlAdapter> adapterClass = adapterAnnotation.value();
            XmlAdapter adapter = (XmlAdapter) ClassUtil.newInstance(adapterClass);

            return PropertySerializationHandler.propertySerializationHandler(getter, setter,
                ConvertingSerializer.convertingSerializer(serializer, adapter));
          } else {
            throw new AssertionError(propType.getClass() + " " + clazz);
          }
        } else {
          // Any other mismatch fails the add call at once, naming the Type implementation class
          // and the reported class.
          throw new AssertionError(propType.getClass() + " " + clazz);
        }
      }
    }
  }

  private <A> Setter<T, A> setter(String name) {
    return (Setter<T, A>) setters.get(name);
  }

  private <A> Getter<T, A> getter(String name) {
    return (Getter<T, A>) getters.get(name);
  }

  private <A> void addPropertyHandler(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
    SerializationHandler<T> handler = getHandler(name, clazz, serializer);
    handlers.add(handler);
  }

  private BeanSerializerBuilder(@NotNull QName qName, @NotNull Class<T> beanClass) {
    this.qName = qName;
    this.beanClass = beanClass;

    // Method accessors are put after field accessors, so when both exist under one name the
    // method-based one is put last.
    scanFields(beanClass, setters, getters);
    scanProperties(beanClass, setters, getters);
  }

  private void scanFields(@NotNull Class<T> beanClass,
                          @NotNull NullSafeMap<String, Setter<T, ?>> setters,
                          @NotNull NullSafeMap<String, Getter<T, ?>> getters) {
    for (Field field : beanClass.getDeclaredFields()) {
      scanField(setters, getters, field);
    }
  }

  private void scanField(NullSafeMap<String, Setter<T, ?>> setters, NullSafeMap<String, Getter<T, ?>> getters, Field field) {
    int modifiers = field.getModifiers();
    // Static fields are never bean state, so they are skipped before any annotation is read.
    if (Modifier.isStatic(modifiers)) {
      return;
    }

    // XmlTransient excludes a field even when it is public or carries other JAXB annotations.
    if (field.isAnnotationPresent(XmlTransient.class)) {
      return;
    }

    String name = field.getName();
    boolean accepted = false;

    // A public field is accepted under its Java name unless an annotation below renames it.
    if (Modifier.isPublic(modifiers)) {
      accepted = true;
    }

    {
      XmlElementWrapper xmlWrapper = field.getAnnotation(XmlElementWrapper.class);
      if (xmlWrapper != null) {
        // Both checks throw AssertionError, so a wrapper on a non-array field or combined with
        // XmlAttribute fails construction.
        require(field.getType().isArray(), toString(field) + ": XmlElementWrapper annotation is only supported for array properties");
        require(!field.isAnnotationPresent(XmlAttribute.class),
                toString(field) + ": XmlAttribute and XmlElementWrapper annotations cannot be compbined");

        // "##default" is the JAXB marker for no explicit name, in which case the current name is
        // kept.
        if (!"##default".equals(xmlWrapper.name())) {
          name = xmlWrapper.name();
        }

        accepted = true;
      } else {
        XmlElement xmlElement = field.getAnnotation(XmlElement.class);
        if (xmlElement != null) {
          if (!"##default".equals(xmlElement.name())) {
            name = xmlElement.name();
          }

          accepted = true;
        }
      }
    }

    {
      // This block runs after the element block, so when XmlElement and XmlAttribute both give
      // names, the attribute's name wins.
      XmlAttribute xmlAttribute = field.getAnnotation(XmlAttribute.class);
      if (xmlAttribute != null) {
        if (!"##default".equals(xmlAttribute.name())) {
          name = xmlAttribute.name();
        }

        accepted = true;
      }
    }

    // Private, unannotated fields are never recorded; the adapter is stored under the final XML
    // name so getHandler finds it by the same key.
    if (accepted) {
      XmlJavaTypeAdapter adapter = field.getAnnotation(XmlJavaTypeAdapter.class);
      if (adapter != null) {
        fieldAdapters.put(name, adapter);
      }
      Setter<T, ?> setter = FieldSetter.fieldSetter(field);
      Getter<T, ?> getter = FieldGetter.fieldGetter(field);
      setters.put(name, setter);
      getters.put(name, getter);
    }
  }

  /**
   * Throws AssertionError whether or not JVM assertions are enabled, unlike the assert statements
   * elsewhere.
   */
  private static void require(boolean cond, String message) {
    if (!cond) {
      throw new AssertionError(message);
    }
  }

  private void scanProperties(@NotNull Class<T> beanClass,
                              @NotNull NullSafeMap<String, Setter<T, ?>> setters,
                              @NotNull NullSafeMap<String, Getter<T, ?>> getters) {
    for (PropertyDescriptor descriptor : ServiceUtil.getClassProperties(beanClass)) {
      String name = descriptor.getName();

      Method readMethod = descriptor.getReadMethod();
      // Only non-null methods are put, so a read-only property keeps any setter the field scan
      // recorded under the same name.
      if (readMethod != null) {
        MethodGetter<T, ?> getter = MethodGetter.methodGetter(readMethod);
        getters.put(name, getter);
      }

      Method writeMethod = descriptor.getWriteMethod();
      if (writeMethod != null) {
        Setter<T, ?> value = MethodSetter.methodSetter(writeMethod);
        setters.put(name, value);
      }
    }
  }

  /**
   * Gives the "declaring class.member" prefix used in require messages.
   */
  private static String toString(Member m) {
    return m.getDeclaringClass() + "." + m.getName();
  }

}
