package com.weldezo.is.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates the values of another iterator that the filter accepts.
 */
public class FilteringIterator<T> implements Iterator<T> {

    @NotNull
    private final Iterator<T> delegate;
    @NotNull
    private final ObjectFilter<T> filter;
    private T nextValue;
    private boolean hasNextValue;

    public FilteringIterator(@NotNull Iterator<T> delegate, @NotNull ObjectFilter<T> filter) {
        this.delegate = delegate;
        this.filter = filter;
    }

    public boolean hasNext() {
        while (!hasNextValue && delegate.hasNext()) {
            final T value = delegate.next();
            if (filter.accept(value)) {
                nextValue = value;
                hasNextValue = true;
            }
        }
        return hasNextValue;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNextValue = false;
        return nextValue;
    }

    /**
     * Removes the value last returned by next, as long as hasNext was not called after it.
     */
    public void remove() {
        if (hasNextValue) {
            throw new IllegalStateException("hasNext has moved past the value");
        }
        delegate.remove();
    }
}
