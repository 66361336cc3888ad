/*
 * Walks the Java types reachable from a service interface, or from a list of classes, and builds
 * one serializer template per XML type name, keyed by QName. Each new class is first recorded in
 * scannedClasses, which stops endless recursion on cyclic references. Its QName is then derived
 * from the class or its adapter's value type, a template is made through ServiceUtil, and the
 * class's fields, bean properties and public methods are walked. Field types and their generic
 * arguments feed back into scanClass. scannedClasses lives on the instance, so a class met in an
 * earlier call is skipped in every later call on the same scanner.
 */
package com.weldezo.is.remoting.util;

import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.collections.CollectionUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceClassScanner {

  private static final String DEFAULT_NAME = "##default";
  /**
   * Seeded with primitives, their wrappers and String, so these built-in types never get a
   * template. Every class scanned is added here and is never removed.
   */
  private final Set<Class<?>> scannedClasses = CollectionUtil.setOf(
      boolean.class,
      Boolean.class,
      int.class,
      Integer.class,
      long.class,
      Long.class,
      float.class,
      Float.class,
      double.class,
      Double.class,
      String.class
  );
  @NotNull
  private final String defaultNamespace;

  public ServiceClassScanner(@NotNull String defaultNamespace) {
    this.defaultNamespace = defaultNamespace;
  }

  public Map<QName, SerializerBuilderTemplate<?>> buildTemplates(@NotNull Class<?>... classes) {
    Map<QName, SerializerBuilderTemplate<?>> result = CollectionUtil.map();
    scanClasses(classes, result);
    return result;
  }

  public Map<QName, SerializerBuilderTemplate<?>> scanServiceClasses(@NotNull Class<?> serviceInterface) {
    Map<QName, SerializerBuilderTemplate<?>> result = CollectionUtil.map();
    // For each service method, the declared exceptions, the parameters (with their own adapter
    // annotations) and the return type (with the method's adapter annotation) are scanned into one
    // map.
    for (Method method : getServiceMethods(serviceInterface)) {
      scanClasses(method.getExceptionTypes(), result);
      scanParameterClasses(method, result);
      scanClass(method.getReturnType(), method.getAnnotation(XmlJavaTypeAdapter.class), result);
    }
    return result;
  }

  private void scanParameterClasses(Method method,
                                    Map<QName, SerializerBuilderTemplate<?>> dst) {
    Class<?>[] paramTypes = method.getParameterTypes();
    /**
     * Annotation[method.getParameterTypes().length][]
     */
    Annotation[][] annotations = method.getParameterAnnotations();
    for (int i = 0; i < paramTypes.length; i++) {
      Class<?> paramType = paramTypes[i];
      XmlJavaTypeAdapter adapter = getAnnotation(annotations[i], XmlJavaTypeAdapter.class);
      scanClass(paramType, adapter, dst);
    }
  }

  @Nullable
  private static <T extends Annotation> T getAnnotation(@NotNull Annotation[] annotations,
                                                        @NotNull Class<T> annotationClass) {
    // Matching uses isInstance, and the first matching annotation wins; null means none matched.
    for (Annotation annotation : annotations) {
      if (annotationClass.isInstance(annotation)) {
        //noinspection unchecked
        return (T) annotation;
      }
    }
    return null;
  }

  private void scanClass(@NotNull Class<?> clazz,
                         @Nullable XmlJavaTypeAdapter adapterAnnotation,
                         @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    // One array level is unwrapped, so Foo[] scans Foo. Collection types are dropped here; their
    // element types are reached through scanGenericType instead.
    if (clazz.isArray()) {
      clazz = clazz.getComponentType();
    }
    else if (Collection.class.isAssignableFrom(clazz)) {
      return;
    }
    if (scannedClasses.contains(clazz)) {
      return;
    }
    // The class is marked before its members are walked, so a field pointing back to a class
    // already in progress returns at the contains check above.
    scannedClasses.add(clazz);
    QName qName = getQName(clazz, adapterAnnotation);
    // When two classes map to the same QName, only the first gets a template and has its members
    // scanned.
    if (!dst.containsKey(qName)) {
      XmlJavaTypeAdapter adapter = ServiceUtil.resolveAdapter(clazz, adapterAnnotation);
      Class<?> buildableClass;
      SerializerBuilderTemplate<?> template;
      if (null != adapter) {
        // With an adapter, the members of the adapter's value type are scanned, not those of the
        // bound class, because that type is what gets serialized.
        buildableClass = adapter.type();
        template = ServiceUtil.proxyTemplate(qName, clazz, adapter);
      }
      else {
        buildableClass = clazz;
        template = ServiceUtil.serializerBuilderTemplate(qName, clazz);
      }
      dst.put(qName, template);
      scanFields(buildableClass, dst);
      scanProperties(buildableClass, dst);
      scanMethods(buildableClass, dst);
    }
  }

  private static void scanMethods(@NotNull Class<?> targetClass,
                                  @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    // getMethods gives the public methods, inherited ones included.
    for (Method method : targetClass.getMethods()) {
      scanMethod(method, dst);
    }
  }

  private static void scanMethod(@NotNull Method method,
                                 @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
  }

  private void scanProperties(@NotNull Class<?> targetClass,
                              @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    try {
      // An IntrospectionException is rethrown as AssertionError, so the caller sees no checked
      // exception.
      BeanInfo beanInfo = Introspector.getBeanInfo(targetClass);
      for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
        scanProperty(descriptor, dst);
      }
    }
    catch (IntrospectionException e) {
      throw new AssertionError(e);
    }
  }

  private void scanProperty(@NotNull PropertyDescriptor descriptor,
                            @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
  }

  private void scanFields(@NotNull Class<?> targetClass,
                          @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    // getDeclaredFields covers every field declared on this class, whatever its access, but not
    // inherited ones; isMarshallable filters them.
    for (Field field : targetClass.getDeclaredFields()) {
      scanField(field, dst);
    }
  }

  private void scanField(@NotNull Field field,
                         @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    if (!isMarshallable(field)) {
      return;
    }
    if (null == field.getAnnotation(XmlTransient.class)) {
      Class<?> type = field.getType();
      XmlJavaTypeAdapter adapter = field.getAnnotation(XmlJavaTypeAdapter.class);
      scanClass(type, adapter, dst);
    }
    // The generic type is walked even for transient-annotated fields. For List<Foo>, scanClass
    // drops List as a Collection, and this step reaches Foo. For a plain class field, this calls
    // scanClass again, which returns at the contains check.
    scanGenericType(field.getGenericType(), dst);
  }

  private void scanGenericType(@NotNull Type genericType,
                               @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    if (genericType instanceof ParameterizedType) {
      // Only the type arguments are walked; the raw type is already handled through field.getType
      // in scanField.
      Type[] types = ((ParameterizedType) genericType).getActualTypeArguments();
      for (Type type : types) {
        scanGenericType(type, dst);
      }
    }
    else if (genericType instanceof Class) {
      scanClass((Class<?>) genericType, null, dst);
    }
    else if (genericType instanceof GenericArrayType) {
      GenericArrayType arrayType = (GenericArrayType) genericType;
      Type componentType = arrayType.getGenericComponentType();
      scanGenericType(componentType, dst);
    }
    else if (genericType instanceof TypeVariable) {
      // type variables carry no concrete class to scan
    }
    else if (genericType instanceof WildcardType) {
      WildcardType wildcardType = (WildcardType) genericType;
      // Both bounds are walked. An unbounded ? has Object as its upper bound, so Object itself
      // reaches scanClass.
      for (Type bound : wildcardType.getUpperBounds()) {
        scanGenericType(bound, dst);
      }
      for (Type bound : wildcardType.getLowerBounds()) {
        scanGenericType(bound, dst);
      }
    }
    else {
      // Any other Type ends here.
      throw new AssertionError(genericType.getClass());
    }
  }

  private static <T extends Member & AnnotatedElement> boolean isMarshallable(@NotNull T member) {
    int modifiers = member.getModifiers();
    // Static fields and fields marked @XmlTransient are never marshalled. A public non-final field
    // is accepted as is, while a non-public or final one counts only when
    // ClassUtil.isAnnotatedWithAny finds XmlElement or XmlAttribute on it.
    if (Modifier.isStatic(modifiers)) {
      return false;
    }
    if (member.isAnnotationPresent(XmlTransient.class)) {
      return false;
    }
    if (!Modifier.isPublic(modifiers) || Modifier.isFinal(modifiers)) {
      return ClassUtil.isAnnotatedWithAny(member, XmlElement.class, XmlAttribute.class);
    }
    else {
      return true;
    }
  }

  private static Type resolveProxy(Field field) {
    XmlJavaTypeAdapter adapter = field.getAnnotation(XmlJavaTypeAdapter.class);
    if (adapter == null) {
      Class<?> type = field.getType();
      adapter = type.getAnnotation(XmlJavaTypeAdapter.class);
    }
    if (adapter != null) {
      return adapter.type();
    }
    return field.getGenericType();
  }

  private static Collection<Method> getServiceMethods(@NotNull Class<?> serviceInterface) {
    // A class that is not an interface throws IllegalArgumentException.
    if (!serviceInterface.isInterface()) {
      throw new IllegalArgumentException(serviceInterface.toString());
    }
    Set<Method> result = CollectionUtil.set();
    Method[] methods = serviceInterface.getMethods();
    // A method is kept if it has no @WebMethod, or if its @WebMethod has exclude false.
    for (Method method : methods) {
      WebMethod webMethod = method.getAnnotation(WebMethod.class);
      if (null == webMethod) {
        result.add(method);
      }
      else if (!webMethod.exclude()) {
        result.add(method);
      }
    }
    return result;
  }

  /**
   * @param dst map for writing new templates
   */
  private void scanClasses(@NotNull Class<?>[] classes, @NotNull Map<QName, SerializerBuilderTemplate<?>> dst) {
    for (Class<?> clazz : classes) {
      scanClass(clazz, null, dst);
    }
  }

  @NotNull
  private QName getQName(@NotNull Class<?> clazz, @Nullable XmlJavaTypeAdapter adapter) {
    // The QName comes from the adapter's value type when an adapter is passed or found on the
    // class. @XmlType's name and namespace override the derived defaults unless they hold
    // ##default. For example, an unannotated class OrderItem gives {defaultNamespace}orderItem.
    Class<?> targetClass = clazz;
    if (adapter == null) {
      adapter = clazz.getAnnotation(XmlJavaTypeAdapter.class);
    }
    if (adapter != null) {
      targetClass = adapter.type();
    }
    String name = classToTypeName(targetClass);
    String namespace = defaultNamespace;
    XmlType xmlType = targetClass.getAnnotation(XmlType.class);
    if (xmlType != null) {
      if (!DEFAULT_NAME.equals(xmlType.name())) {
        name = xmlType.name();
      }
      if (!DEFAULT_NAME.equals(xmlType.namespace())) {
        namespace = xmlType.namespace();
      }
    }
    return new QName(namespace, name);
  }

  private static String classToTypeName(Class<?> type) {
    Class<?> targetClass;
    // An array names its component type, so Foo[] gives the same base name as Foo.
    if (type.isArray()) {
      targetClass = type.getComponentType();
    }
    else {
      targetClass = type;
    }
    return uncapitalize(targetClass.getSimpleName());
  }

  @NotNull
  private static String uncapitalize(@NotNull String src) {
    // An empty string must return early, because setCharAt(0) would throw on it.
    if (src.isEmpty()) {
      return src;
    }
    StringBuilder builder = new StringBuilder(src);
    builder.setCharAt(0, Character.toLowerCase(src.charAt(0)));
    // Each uppercase character in the original string lowercases the character before it, so the
    // last letter of an uppercase run stays uppercase. "Person" becomes "person", and "XMLParser"
    // becomes "xmlParser", since 'P' lowercases the 'L' before it and stays uppercase itself. The
    // test reads src, not builder, so earlier changes do not affect it.
    for (int i = 1; i < builder.length(); i++) {
      if (Character.isUpperCase(src.charAt(i))) {
        builder.setCharAt(i - 1, Character.toLowerCase(src.charAt(i - 1)));
      }
    }
    return builder.toString();
  }
}
