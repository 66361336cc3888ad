package com.weldezo.is.util.collections;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Passes every call to another iterator; subclasses override what they add to.
 */
public class ProxyIterator<T> implements Iterator<T> {

    @NotNull
    private final Iterator<T> delegate;

    public ProxyIterator(@NotNull Iterator<T> delegate) {
        this.delegate = delegate;
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    public T next() {
        return delegate.next();
    }

    public void remove() {
        delegate.remove();
    }
}
