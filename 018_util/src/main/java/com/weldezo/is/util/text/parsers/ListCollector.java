/*
 * Simplest CollectionBuilder: add() appends to an ArrayList, complete() does nothing, and
 * getProduct() returns the list.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.ParsingException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects elements into a list, in the order added.
 */
public class ListCollector<V, E extends Exception> implements CollectionBuilder<V, List<V>, E> {

    @NotNull
    private final List<V> list = new ArrayList<V>();

    /**
     * Each getProduct() of the returned factory makes a fresh, empty collector, so one factory can
     * serve many collections without shared state.
     */
    @NotNull
    public static <V> Factory<ListCollector<V, ParsingException>> factory() {
        return new Factory<ListCollector<V, ParsingException>>() {
            @Override
            @NotNull
            public ListCollector<V, ParsingException> getProduct() {
                return create();
            }
        };
    }

    @NotNull
    public static <V> ListCollector<V, ParsingException> create() {
        return new ListCollector<V, ParsingException>();
    }

    @Override
    public void add(@NotNull V element) {
        list.add(element);
    }

    /**
     * Nothing to finish, because the list is already whole after each add.
     */
    @Override
    public void complete() {
    }

    @Override
    @NotNull
    public List<V> getProduct() {
        // Returns the held list itself, so a later add() changes a list already handed out.
        return list;
    }
}
