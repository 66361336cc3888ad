package com.weldezo.is.util.collections;

import com.weldezo.is.util.Disposable;

import java.io.Serializable;

/**
 * Fixed number of slots, each holding a value and the indexes of its previous and next slot
 * (-1 for none).
 */
public interface LruBuffer<T> extends Serializable, Disposable {

    T get(int index);

    void put(int index, T value);

    int next(int index);

    int prev(int index);

    /**
     * Does nothing for index -1, so a list may link its missing head or tail.
     */
    void setNext(int index, int next);

    /**
     * Does nothing for index -1.
     */
    void setPrev(int index, int prev);

    /**
     * The number of slots.
     */
    int size();

    /**
     * Sets every link of every slot to -1.
     */
    void clear();

    /**
     * An empty buffer of the same kind with the given number of slots.
     */
    LruBuffer<T> newInstance(int capacity);
}
