package com.weldezo.is.util.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An XmlAdapter that passes null through both ways; subclasses convert non-null values only.
 *
 * @param <V> the type JAXB reads and writes
 * @param <T> the bound type
 */
public abstract class NullSafeXmlAdapter<V, T> extends XmlAdapter<V, T> {

    @NotNull
    protected final Class<V> valueType;
    @NotNull
    protected final Class<T> boundType;

    protected NullSafeXmlAdapter(@NotNull Class<V> valueType, @NotNull Class<T> boundType) {
        this.valueType = valueType;
        this.boundType = boundType;
    }

    @Override
    public T unmarshal(V v) throws Exception {
        return v == null ? null : doUnmarshal(v);
    }

    @Override
    public V marshal(T v) throws Exception {
        return v == null ? null : doMarshal(v);
    }

    protected abstract V doMarshal(@NotNull T v) throws Exception;

    protected abstract T doUnmarshal(@NotNull V v) throws Exception;
}
