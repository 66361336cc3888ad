/*
 * Callback that decides whether a value passes, as FilteringIterator uses it.
 */
package com.weldezo.is.util.collections;

public interface ObjectFilter<T> {

    boolean accept(T value);
}
