/*
 * Returns the JDK's shared empty iterator; hasNext is always false and next throws
 * NoSuchElementException.
 */
package com.weldezo.is.util.collections;

import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * An iterator over nothing.
 */
public final class EmptyIterator {

    @NotNull
    public static <T> Iterator<T> emptyIterator() {
        return Collections.emptyIterator();
    }

    private EmptyIterator() {
    }
}
