/*
 * Walks Java types reflectively and collects a map from derived qualified names to the classes
 * they name. scanType dispatches on the kind of Type and records each visited Type, so cyclic or
 * self-referencing types end. scanClass skips java.lang packages and types with embedded support,
 * follows array components and adapter types, and registers each newly named class before
 * recursing into its interfaces, superclass, fields and getter or setter methods. Results
 * accumulate across scanTypes calls until getProduct wraps the map as immutable and null-safe.
 */
package com.weldezo.is.persistence.util;

import com.weldezo.is.persistence.StandardNames;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassScanner implements Factory<NullSafeMap<QName,Class<?>>> {

  /**
   * Checked before any recursion; without it, a class holding a field of its own type would
   * recurse forever.
   */
  @NotNull
  private final Set<Type> scanned = CollectionUtil.set();

  @NotNull
  private final Map<QName,Class<?>> nameToClass = CollectionUtil.map();

  @NotNull
  private final String defaultNamespace;

  public static Map<QName, Class<?>> scanTypes(@NotNull String defaultNamespace, @NotNull Type... types) {
    ClassScanner scanner = new ClassScanner(defaultNamespace);
    scanner.scanTypes(types);
    return scanner.getProduct();
  }

  public ClassScanner(@NotNull String defaultNamespace) {
    this.defaultNamespace = defaultNamespace;
  }

  @Override
  @NotNull
  public NullSafeMap<QName, Class<?>> getProduct() {
    return CollectionUtil.nullSafe(CollectionUtil.immutable(nameToClass));
  }

  public void scanTypes(@NotNull Type... types) {
    for (Type type : types) {
      scanType(type);
    }
  }

  private <T> void scanClass(@NotNull Class<T> clazz) {
    Package aPackage = clazz.getPackage();
    // The prefix test also matches subpackages such as java.lang.reflect; getPackage can return
    // null, which this guard allows.
    if (aPackage != null && aPackage.getName().startsWith("java.lang")) {
      return;
    }

    if (StandardNames.hasEmbeddedSupport(clazz)) {
      return;
    }

    // An array is never registered itself; only its element type is scanned.
    if (clazz.isArray()) {
      scanType(clazz.getComponentType());
    }
    else {
      // When an adapter resolves, the class itself is not registered, and the adapter's declared
      // type is scanned in its place.
      XmlJavaTypeAdapter adapter = ServiceUtil.resolveAdapter(clazz, null);
      if (adapter == null) {
        QName name = IntrospectionUtil.deriveName(clazz, defaultNamespace);
        // When assertions are disabled, a second class with the same name is ignored, and its
        // members are not scanned.
        if (nameToClass.containsKey(name)) {
          assert nameToClass.get(name) == clazz : "different classes (" + nameToClass.get(name) + " and " + clazz + " resolve to the same name: " + name;
        } else {
          nameToClass.put(name, clazz);
          scanTypes(clazz.getGenericInterfaces());
          scanType(clazz.getGenericSuperclass());
          scanFields(clazz);
          scanMethods(clazz);
        }
      }
      else {
        scanType(adapter.type());
      }
    }
  }

  private void scanMethods(@NotNull Class<?> targetClass) {
    // getMethods includes inherited public methods, whereas getDeclaredFields below sees only this
    // class's fields; inherited fields are reached through the superclass scan.
    for (Method method : targetClass.getMethods()) {
      scanMethod(method);
    }
  }

  private void scanMethod(@NotNull Method method) {
    if (!IntrospectionUtil.isMarshallable(method)) {
      return;
    }
    
    if (!ClassUtil.isGetter(method) && !ClassUtil.isSetter(method)) {
      return;
    }

    // Both raw and generic forms are scanned. For a return type of List<Foo>, the raw List adds
    // nothing new, while the parameterized form reaches Foo.
    scanType(method.getReturnType());
    scanTypes(method.getParameterTypes());
    scanTypes(method.getExceptionTypes());
    scanType(method.getGenericReturnType());
    scanTypes(method.getGenericParameterTypes());
    scanTypes(method.getGenericExceptionTypes());
  }

  private void scanFields(@NotNull Class<?> targetClass) {
    for (Field field : targetClass.getDeclaredFields()) {
      scanField(field);
    }
  }

  private void scanField(@NotNull Field field) {
    if (!IntrospectionUtil.isMarshallable(field)) {
      return;
    }
    XmlJavaTypeAdapter adapter = field.getAnnotation(XmlJavaTypeAdapter.class);
    if (adapter != null) {
      Class<?> proxyClass = adapter.type();
      scanType(proxyClass);
    }
    else {
      scanType(field.getType());
    }
    // Runs even when an adapter is present; for a non-generic field the generic type is the
    // declared class itself, so that class is scanned too.
    scanType(field.getGenericType());
  }

  private void scanType(@Nullable Type type) {
    if (type == null) {
      return;
    }
    if (scanned.contains(type)) {
      return;
    }
    scanned.add(type);
    if (type instanceof ParameterizedType) {
      scanParameterizedType((ParameterizedType)type);
    }
    else if (type instanceof Class) {
      @SuppressWarnings("unchecked") Class<?> clazz = (Class)type;
      scanClass(clazz);
    }
    else if (type instanceof GenericArrayType) {
      scanGenericArrayType((GenericArrayType)type);
    }
    else if (type instanceof TypeVariable) {
      scanTypeVariable((TypeVariable)type);
    }
    else if (type instanceof WildcardType) {
      scanWildcardType((WildcardType)type);
    }
    else {
      // Any other Type implementation fails here, with its runtime class as the message.
      throw new AssertionError(type.getClass());
    }
  }

  private void scanWildcardType(WildcardType wildcardType) {
    scanTypes(wildcardType.getLowerBounds());
    scanTypes(wildcardType.getUpperBounds());
  }

  /**
   * For T extends Comparable<T>, the bound's argument leads back to T, and the scanned set stops
   * it there.
   */
  private void scanTypeVariable(TypeVariable<?> typeVariable) {
    scanTypes(typeVariable.getBounds());
  }

  private void scanGenericArrayType(GenericArrayType arrayType) {
    Type componentType = arrayType.getGenericComponentType();
    scanType(componentType);
  }

  /**
   * For Map<String, Bar>, this visits Map, then String, which is skipped as java.lang, then Bar.
   */
  private void scanParameterizedType(ParameterizedType genericType) {
    scanType(genericType.getRawType());
    Type[] types = genericType.getActualTypeArguments();
    for (Type type : types) {
      scanType(type);
    }
  }

}
