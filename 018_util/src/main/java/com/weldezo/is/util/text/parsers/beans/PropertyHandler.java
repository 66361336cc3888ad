/*
 * Parses one named text value with an optional Parser and writes the result onto a bean by
 * reflection. Callers check isIgnored first, call parse only when it is false, and then pass the
 * parsed value to set. set looks for a public one-argument setter named after the property whose
 * boxed parameter type accepts the value. Failing that, it uses a public non-static field of that
 * name, and it turns a missing property or a failing setter into an AssertionError.
 */
package com.weldezo.is.util.text.parsers.beans;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How one named value reaches a bean: the parser for its text and the bean property (a one-argument
 * setter, or else a public field) it is set to. A handler without a property only parses (the
 * builder takes the value itself); one without a parser ignores the value.
 */
public class PropertyHandler<T, V> {

    @NotNull
    private final Class<T> beanClass;
    @Nullable
    private final String property;
    @Nullable
    private final Parser<V> parser;

    PropertyHandler(@NotNull Class<T> beanClass, @Nullable String property, @Nullable Parser<V> parser) {
        this.beanClass = beanClass;
        this.property = property;
        this.parser = parser;
    }

    public boolean isIgnored() {
        return parser == null;
    }

    @Nullable
    public V parse(@NotNull String text) throws ParsingException {
        // Only valid when isIgnored() is false; with assertions disabled, a null parser gives a
        // NullPointerException here instead.
        assert parser != null;
        return parser.parse(text);
    }

    /**
     * A null value leaves the property as it is.
     */
    public void set(@NotNull T bean, @Nullable Object value) {
        if (property == null || value == null) {
            return;
        }
        // For property "colour" this gives "setColour"; an empty property name throws
        // StringIndexOutOfBoundsException at charAt(0).
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            for (Method method : beanClass.getMethods()) {
                // Overloaded setters are told apart by the value's runtime type. Boxing the
                // parameter type lets an Integer match setX(int), since int.class.isInstance is
                // false for every value. The first match in getMethods() order is invoked.
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                    && box(method.getParameterTypes()[0]).isInstance(value)) {
                    method.invoke(bean, value);
                    return;
                }
            }
            Field field = beanClass.getField(property);
            if (Modifier.isStatic(field.getModifiers())) {
                // A public static field counts as missing and ends in the same AssertionError as
                // no field at all.
                throw new NoSuchFieldException(property);
            }
            // This unboxes into a primitive field; a value of the wrong type throws
            // IllegalArgumentException, which is not caught here.
            field.set(bean, value);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(beanClass.getName() + " has no property " + property + " for " + value.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            // Passes on the exception thrown by the setter itself rather than the reflective
            // wrapper around it.
            throw new AssertionError(e.getCause());
        }
    }

    @NotNull
    private static Class<?> box(@NotNull Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        // Only void.class reaches here, the one primitive type not listed above.
        return type;
    }
}
