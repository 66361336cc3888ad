/*
 * Renders class and field types as text, maps primitives to wrappers and back, and classifies
 * methods by their shape. It also wraps unchecked Class casts, array and instance creation, and
 * public constructor and method lookups. Two tables pair each of the eight primitives with its
 * wrapper, one keyed by primitive and one by wrapper, and isEquivalent, objectEquivalentTo and the
 * primitive lookups read them. The simpleName and toString overloads share a recursive renderer
 * over Class, ParameterizedType and TypeVariable, and differ only in whether package names are
 * kept. Constructor and method lookups run inside a Funx0 callback handed to
 * ExecutionUtil.runNoThrow, so these methods declare no checked exception.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.callbacks.ExecutionUtil;
import com.weldezo.is.util.callbacks.Funx0;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.MapEntry;
import com.weldezo.is.util.collections.NullSafeMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities for Class and reflection.
 */
@SuppressWarnings({"rawtypes"})
public class ClassUtil {

    public static Class<Class> genericClass() {
        return Class.class;
    }

    // Returns the runtime class, which may be a subclass of the static type T; the cast to
    // Class<T> is unchecked.
    @NotNull
    public static <T> Class<T> getClass(@NotNull T instance) {
        return (Class<T>) genericCast(instance.getClass());
    }

    // Maps each primitive class to its wrapper, e.g. int.class to Integer.class; void.class has no
    // entry.
    private static final NullSafeMap<Class<?>, Class<?>> NONPRIMITIVE_EQUIVALENTS = CollectionUtil.lookupTableOf(
            ClassUtil.mapEntry(boolean.class, Boolean.class),
            ClassUtil.mapEntry(byte.class, Byte.class),
            ClassUtil.mapEntry(char.class, Character.class),
            ClassUtil.mapEntry(short.class, Short.class),
            ClassUtil.mapEntry(int.class, Integer.class),
            ClassUtil.mapEntry(long.class, Long.class),
            ClassUtil.mapEntry(float.class, Float.class),
            ClassUtil.mapEntry(double.class, Double.class)
    );

    // The same pairs keyed by wrapper, so Integer.class maps to int.class.
    private static final NullSafeMap<Class<?>, Class<?>> PRIMITIVE_EQUIVALENTS =
            CollectionUtil.nullSafe(CollectionUtil.immutable(CollectionUtil.reverseMap(NONPRIMITIVE_EQUIVALENTS)));

    // Pairs each primitive class with its one-dimensional array class, e.g. int.class with
    // int[].class.
    private static final NullSafeMap<Class<?>, Class<?>> PRIMITIVE_ARRAY_CLASSES = CollectionUtil.lookupTableOf(
            ClassUtil.mapEntry(boolean.class, boolean[].class),
            ClassUtil.mapEntry(byte.class, byte[].class),
            ClassUtil.mapEntry(char.class, char[].class),
            ClassUtil.mapEntry(short.class, short[].class),
            ClassUtil.mapEntry(int.class, int[].class),
            ClassUtil.mapEntry(long.class, long[].class),
            ClassUtil.mapEntry(float.class, float[].class),
            ClassUtil.mapEntry(double.class, double[].class)
    );

    @NotNull
    public static List<Class<?>> buildInheritanceChain(@NotNull Class<?> subClass, @NotNull Class<?> superClass) {
        assert superClass.isAssignableFrom(subClass);
        
        List<Class<?>> result = CollectionUtil.list();
        for (Type type : subClass.getGenericInterfaces()) { 
            
        }
        return result;
    }

    // True only for the eight wrapper classes: Integer.class gives true, int.class gives false.
    public static boolean hasPrimitiveEquivalent(@NotNull Class<?> clazz) {
        return PRIMITIVE_EQUIVALENTS.containsKey(clazz);
    }

    @NotNull
    public static <T> Class<T> primitiveEquivalent(@NotNull Class<?> clazz) {
        return (Class<T>)PRIMITIVE_EQUIVALENTS.get(clazz);
    }

    // Renders "Class.field: Type" without packages; for example, a field names of type
    // List<String> declared in p.Foo gives "Foo.names: List<String>".
    @NotNull
    public static String simpleName(@NotNull Field field) {
        return simpleName(field.getDeclaringClass()) + '.' + field.getName() + ": " + simpleName(field.getGenericType());
    }

    // Only Class and ParameterizedType are handled. A type variable, wildcard or generic array
    // type, such as a field of type T or an argument in List<? extends X>, throws
    // IllegalArgumentException naming its implementation class.
    @NotNull
    private static String simpleName(@NotNull Type type) {
        if (type instanceof Class) {
            return simpleName((Class)type);
        }
        if (type instanceof ParameterizedType) {
            return simpleName((ParameterizedType)type);
        }
        throw new IllegalArgumentException(type.getClass().getName());
    }

    // Arguments render recursively, each followed by a comma, and the last comma is cut, so
    // Map<String,Integer> comes out with no spaces.
    private static String simpleName(@NotNull ParameterizedType type) {
        StringBuilder result = new StringBuilder();
        Type rawType = type.getRawType();
        if (rawType instanceof Class) {
            result.append(rawClassName((Class)rawType, false));
            Type[] params = type.getActualTypeArguments();
            if (params.length > 0) {
                result.append('<');
                for (Type param : params) {
                    result.append(simpleName(param));
                    result.append(',');
                }
                result.setLength(result.length() - 1);
                result.append('>');
            }
            return result.toString();
        } else {
            throw new IllegalArgumentException(rawType.getClass().getName());
        }
    }

    // Like toString but without the package: Map.class gives "Map<K,V>", using the declared type
    // parameter names.
    @NotNull
    public static String simpleName(@NotNull Class<?> clazz) {
        StringBuilder result = new StringBuilder();
        toString(clazz, false, result);
        return result.toString();
    }

    // Keeps the package: Map.class gives "java.util.Map<K,V>" and String[][].class gives
    // "java.lang.String[][]".
    @NotNull
    public static String toString(@NotNull Class<?> clazz) {
        StringBuilder buffer = new StringBuilder();
        ClassUtil.toString(clazz, true, buffer);
        return buffer.toString();
    }

    private static void toString(@NotNull Class<?> clazz, boolean includePackage, @NotNull StringBuilder buffer) {
        if (clazz.isArray()) {
            toString(clazz.getComponentType(), includePackage, buffer);
            buffer.append("[]");
        } else {
            String className = rawClassName(clazz, includePackage);
            buffer.append(className);
            TypeVariable<? extends Class<?>>[] params = clazz.getTypeParameters();
            if (params.length > 0) {
                buffer.append('<');
                for (TypeVariable<? extends Class<?>> param : params) {
                    toString(param, buffer);
                    buffer.append(',');
                }
                buffer.setLength(buffer.length() - 1);
                buffer.append('>');
            }
        }
    }

    // Cuts the package name and its dot from getName, so a nested class keeps its binary form such
    // as "Outer$Inner". A primitive, which has no package, or a class in the unnamed package keeps
    // its name unchanged.
    private static String rawClassName(Class<?> clazz, boolean includePackage) {
        String className = clazz.getName();
        Package classPackage = clazz.getPackage();
        if (!includePackage && (classPackage != null)) {
            int index = classPackage.getName().length();
            if (index != 0) {
                ++index;
            }
            className = className.substring(index);
        }
        return className;
    }

    // Only the variable's name is written; bounds are omitted.
    private static void toString(@NotNull TypeVariable<? extends Class<?>> param, @NotNull StringBuilder buffer) {
        buffer.append(param.getName());
    }

    @NotNull
    private static MapEntry<Class<?>, Class<?>> mapEntry(@NotNull Class<?> key, @NotNull Class<?> value) {
        return CollectionUtil.mapEntry(key, value);
    }

    // Judged by shape alone: any non-void method without parameters counts, whatever its name, so
    // toString() qualifies.
    public static boolean isGetter(@NotNull Method method) {
        return !isVoid(method) && (method.getParameterTypes().length == 0);
    }

    // Any void method with exactly one parameter counts, whatever its name.
    public static boolean isSetter(@NotNull Method method) {
        return isVoid(method) && (method.getParameterTypes().length == 1);
    }

    public static boolean isVoid(@NotNull Method method) {
        Class<?> returnType = method.getReturnType();
        return (void.class == returnType) || (Void.class == returnType);
    }

    /**
     * @param element the element under test
     * @param annotations the annotations to test
     */
    public static boolean isAnnotatedWithAny(@NotNull AnnotatedElement element,
                                             @NotNull Class<? extends Annotation>... annotations) {
        // With no annotations given the result is false.
        for (Class<? extends Annotation> annotation : annotations) {
            if (element.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param element the element under test
     * @param annotations the annotations to test
     */
    public static boolean isAnnotatedWithAll(@NotNull AnnotatedElement element,
                                             @NotNull Class<? extends Annotation>... annotations) {
        // With no annotations given the result is true.
        for (Class<? extends Annotation> annotation : annotations) {
            if (!element.isAnnotationPresent(annotation)) {
                return false;
            }
        }
        return true;
    }
    
    // Narrows the type argument to a subtype D without any check at run time.
    public static <S,D extends S> Class<D> genericCast(Class<S> clazz) {
        return (Class<D>) clazz;
    }
    
    public static <T> Class<T> componentType(Class<T[]> clazz) {
        return (Class<T>)clazz.getComponentType();
    }


    // Callers name D alone, e.g. ClassUtil.<List<String>>genericCast(List.class, null).
    @NotNull
    public static <D> Class<D> genericCast(@NotNull Class<?> clazz, @Nullable D garbage) {
        // The garbage argument is never read, so null is enough; the cast checks nothing.
        return (Class<D>) clazz;
    }

    @NotNull
    public static <T> Class<T> classOf(@NotNull T value) {
        return (Class<T>)value.getClass();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static <T> Class<T[]> arrayClass(@NotNull Class<T> componentType) {
        // Obtains the array class from a zero-length instance: String.class gives String[].class.
        return (Class<T[]>)Array.newInstance(componentType, 0).getClass();
    }

    @NotNull
    public static <T> T[] newArray(Class<T> coponentType, int length) {
        return (T[]) java.lang.reflect.Array.newInstance(coponentType, length);
    }

    @NotNull
    public static <T> T newInstance(Class<T> type) {
        // Needs an accessible no-argument constructor on a concrete class. Failures of that kind
        // become IllegalArgumentException carrying the class name, while exceptions thrown by the
        // constructor itself pass through unwrapped.
        try {
            return type.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    // True for the same class or for a primitive paired with its wrapper in either order: (int,
    // Integer) and (Integer, int) match, (int, long) and (Integer, Long) do not.
    public static boolean isEquivalent(@NotNull Class<?> class1, @NotNull Class<?> class2) {
        if (class1 == class2) {
            return true;
        }
        if (class1.isPrimitive()) {
            return (class2 == NONPRIMITIVE_EQUIVALENTS.get(class1));
        } else if (class2.isPrimitive()) {
            return (class1 == NONPRIMITIVE_EQUIVALENTS.get(class2));
        } else {
            return false;
        }
    }

    @SuppressWarnings({"unchecked"})
    public static <T> Class<T> objectEquivalentTo(@NotNull Class<T> clazz) {
        // The eight primitives come back as their wrappers, e.g. int as Integer; non-primitive
        // classes, arrays included, come back unchanged.
        if (clazz.isPrimitive()) {
            return (Class<T>)NONPRIMITIVE_EQUIVALENTS.get(clazz);
        } else {
            return clazz;
        }
    }

    // Only the direct component is tested: int[] is a primitive array, while int[][] is an object
    // array because its component is int[].
    public static boolean isPrimitiveArray(@NotNull Class<?> clazz) {
        return clazz.isArray() && clazz.getComponentType().isPrimitive();
    }

    public static boolean isObjectArray(@NotNull Class<?> clazz) {
        return clazz.isArray() && !clazz.getComponentType().isPrimitive();
    }

    @NotNull
    public static <T> Constructor<T> getConstructor(@NotNull final Class<T> clazz,
                                                    @NotNull final Class<?>... argTypes) {
        return ExecutionUtil.runNoThrow(new Funx0<Constructor<T>, NoSuchMethodException>() {
            public Constructor<T> call() throws NoSuchMethodException {
                return clazz.getConstructor(argTypes);
            }
        });
    }

    @NotNull
    public static String factoryMethodName(@NotNull Class<?> clazz) {
        // Lowercases the first letter of the simple name, so StringSerializer gives
        // "stringSerializer"; an anonymous class has an empty simple name and charAt(0) throws.
        String name = clazz.getSimpleName();
        char firstChar = Character.toLowerCase(name.charAt(0));
        return firstChar + name.substring(1);
    }

    @NotNull
    public static Method factoryMethod(Class<?> clazz, Class<?>... argTypes) {
        // Finds a public method, static or not and possibly inherited, with that name and the
        // exact parameter types, e.g. stringSerializer() on StringSerializer.
        return getMethod(clazz, factoryMethodName(clazz), argTypes);
    }

    @NotNull
    public static Method getMethod(@NotNull final Class<?> clazz, @NotNull final String name,
                                   @NotNull final Class<?>... argTypes) {
        return ExecutionUtil.runNoThrow(new Funx0<Method, NoSuchMethodException>() {
            public Method call() throws NoSuchMethodException {
                return clazz.getMethod(name, argTypes);
            }
        });
    }

    public static boolean instanceOfEither(Object instance, Class<?>... classes) {
        // A null instance or an empty class list gives false, since isInstance(null) is false for
        // every class.
        for (Class<?> clazz : classes) {
            if (clazz.isInstance(instance)) {
                return true;
            }
        }
        return false;
    }

    private ClassUtil() {
    }
}
