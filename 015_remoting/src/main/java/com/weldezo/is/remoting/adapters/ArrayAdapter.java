/*
 * Builds an XmlAdapter between arrays out of one between their elements. The array classes go to
 * the superclass, and marshal and unmarshal read their component types back from it to make the
 * result array.
 */
package com.weldezo.is.remoting.adapters;

import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts arrays element by element with an element adapter.
 */
public class ArrayAdapter<V, B> extends NullSafeXmlAdapter<V[], B[]> {

    @NotNull
    private final XmlAdapter<V, B> elementAdapter;

    @NotNull
    public static <V, B> XmlAdapter<V[], B[]> arrayAdapter(@NotNull Class<V> valueType, @NotNull Class<B> boundType,
                                                            @NotNull XmlAdapter<V, B> elementAdapter) {
        return new ArrayAdapter<V, B>(valueType, boundType, elementAdapter);
    }

    private ArrayAdapter(@NotNull Class<V> valueType, @NotNull Class<B> boundType, @NotNull XmlAdapter<V, B> elementAdapter) {
        super(ClassUtil.arrayClass(valueType), ClassUtil.arrayClass(boundType));
        this.elementAdapter = elementAdapter;
    }

    @Override
    protected V[] doMarshal(@NotNull B[] v) throws Exception {
        // The result keeps the input's length and order: a B array of three items yields a V array
        // of three, with item i marshalled from item i.
        final V[] result = ClassUtil.newArray(ClassUtil.componentType(valueType), v.length);
        for (int i = 0; i < v.length; i++) {
            result[i] = elementAdapter.marshal(v[i]);
        }
        return result;
    }

    @Override
    protected B[] doUnmarshal(@NotNull V[] v) throws Exception {
        final B[] result = ClassUtil.newArray(ClassUtil.componentType(boundType), v.length);
        for (int i = 0; i < v.length; i++) {
            // An exception from the element adapter on any item ends the whole call.
            result[i] = elementAdapter.unmarshal(v[i]);
        }
        return result;
    }
}
