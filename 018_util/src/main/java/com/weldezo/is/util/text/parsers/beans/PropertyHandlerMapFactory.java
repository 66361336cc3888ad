package com.weldezo.is.util.text.parsers.beans;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.Parser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the handler map of a BeanBuilder: each key (a column or property name) with its parser and
 * the bean property it sets. Keys are kept in lower case unless caseSensitive.
 */
public class PropertyHandlerMapFactory<T> implements Factory<Map<String, PropertyHandler<T, ?>>> {

    @NotNull
    private final Class<T> beanClass;
    private final boolean caseSensitive;
    @NotNull
    private final Map<String, PropertyHandler<T, ?>> handlers = new LinkedHashMap<String, PropertyHandler<T, ?>>();

    @NotNull
    public static <T> PropertyHandlerMapFactory<T> propertyHandlerMapFactory(@NotNull Class<T> beanClass, boolean caseSensitive) {
        return new PropertyHandlerMapFactory<T>(beanClass, caseSensitive);
    }

    private PropertyHandlerMapFactory(@NotNull Class<T> beanClass, boolean caseSensitive) {
        this.beanClass = beanClass;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Sets the bean property of the same name.
     */
    @NotNull
    public PropertyHandlerMapFactory<T> add(@NotNull String key, @NotNull Parser<?> parser) {
        return add(key, key, parser);
    }

    @NotNull
    public <V> PropertyHandlerMapFactory<T> add(@NotNull String key, @NotNull String property, @NotNull Parser<V> parser) {
        handlers.put(key(key), new PropertyHandler<T, V>(beanClass, property, parser));
        return this;
    }

    /**
     * Parsed, but left to the builder.
     */
    @NotNull
    public <V> PropertyHandlerMapFactory<T> addDummy(@NotNull String key, @NotNull Parser<V> parser) {
        handlers.put(key(key), new PropertyHandler<T, V>(beanClass, null, parser));
        return this;
    }

    /**
     * Known, but its value is dropped.
     */
    @NotNull
    public PropertyHandlerMapFactory<T> ignore(@NotNull String key) {
        handlers.put(key(key), new PropertyHandler<T, Object>(beanClass, null, null));
        return this;
    }

    @Override
    @NotNull
    public Map<String, PropertyHandler<T, ?>> getProduct() {
        return Collections.unmodifiableMap(handlers);
    }

    @NotNull
    private String key(@NotNull String key) {
        return caseSensitive ? key : key.toLowerCase();
    }
}
