/*
 * Adapts a collection to the older Enumeration interface by taking one iterator from it when
 * create is called and forwarding hasMoreElements and nextElement to that iterator, so each
 * enumeration can be walked only once.
 */
package com.weldezo.is.util.collections;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Enumerates a collection through its iterator.
 */
public final class Enumerator {

    @NotNull
    public static <T> Enumeration<T> create(@NotNull Collection<T> src) {
        final Iterator<T> iterator = src.iterator();
        return new Enumeration<T>() {
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            public T nextElement() {
                return iterator.next();
            }
        };
    }

    private Enumerator() {
    }
}
