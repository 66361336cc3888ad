package com.weldezo.is.util.text.parsers.beans;

import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.ObjectBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a bean from named text values (a record file's row): complete() parses each value with
 * its handler; a subclass then takes the values it needs itself with grabProperty, and getProduct()
 * sets the rest to the bean createBean() makes. Names are matched ignoring case unless
 * caseSensitive (the handler map must be made the same way).
 */
public abstract class BeanBuilder<T> implements ObjectBuilder<T> {

    @NotNull
    private final Class<T> beanClass;
    @NotNull
    private final Map<String, PropertyHandler<T, ?>> handlers;
    private final boolean caseSensitive;
    @NotNull
    private final Map<String, String> texts = new LinkedHashMap<String, String>();
    @NotNull
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    protected BeanBuilder(@NotNull Class<T> beanClass, @NotNull Map<String, PropertyHandler<T, ?>> handlers,
                          boolean caseSensitive) {
        this.beanClass = beanClass;
        this.handlers = handlers;
        this.caseSensitive = caseSensitive;
    }

    @NotNull
    protected abstract T createBean();

    @Override
    public boolean isValidKeyword(@NotNull String key) {
        return handlers.containsKey(key(key));
    }

    /**
     * An unknown name fails with code 4.
     */
    @Override
    public void set(@NotNull String key, @NotNull String value) throws ParsingException {
        if (!isValidKeyword(key)) {
            throw new ParsingException(4, "Unknown " + beanClass.getSimpleName() + " property: " + key, null);
        }
        texts.put(key(key), value);
    }

    @Override
    public void complete() throws ParsingException {
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            PropertyHandler<T, ?> handler = handlers.get(entry.getKey());
            if (!handler.isIgnored()) {
                try {
                    values.put(entry.getKey(), handler.parse(entry.getValue()));
                } catch (ParsingException e) {
                    throw new ParsingException(e.getCode(), entry.getKey() + ": " + e.getTitle(), e);
                }
            }
        }
    }

    @Override
    @NotNull
    public T getProduct() {
        T result = createBean();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            handlers.get(entry.getKey()).set(result, entry.getValue());
        }
        return result;
    }

    /**
     * Takes a parsed value, which getProduct() then does not set; a value that is missing fails
     * with code 4.
     */
    @NotNull
    protected <V> V grabProperty(@NotNull String key) throws ParsingException {
        V result = grabOptionalProperty(key);
        if (result == null) {
            throw new ParsingException(4, beanClass.getSimpleName() + " property missing: " + key, null);
        }
        return result;
    }

    @NotNull
    protected <V> V grabProperty(@NotNull String key, @NotNull V defaultValue) {
        V result = grabOptionalProperty(key);
        return result != null ? result : defaultValue;
    }

    @Nullable
    protected <V> V grabOptionalProperty(@NotNull String key) {
        //noinspection unchecked
        return (V) values.remove(key(key));
    }

    @NotNull
    private String key(@NotNull String key) {
        return caseSensitive ? key : key.toLowerCase();
    }
}
