package com.weldezo.is.util.collections;

import java.util.Collection;

/**
 * A collection without duplicates whose capacity can be set. It is not a java.util.Set, so that a
 * List may be one too.
 */
public interface SetWithSettableCapacity<T> extends Collection<T> {

    int getCapacity();

    void setCapacity(int capacity);
}
