package com.weldezo.is.sleng;

import com.weldezo.is.util.Rect;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Engine's coordinate bases, iterated from the bottom up. Offsets count from the top base, 0,
 * downwards with negative numbers.
 */
class BaseStack {

    private final List<Rect> bases = CollectionUtil.list();

    void insert(@NotNull Rect base) {
        bases.add(base);
    }

    @NotNull
    Rect remove() {
        return bases.remove(getIndex());
    }

    @NotNull
    Rect get(int offset) {
        return bases.get(getIndex() + offset);
    }

    void set(int offset, @NotNull Rect base) {
        bases.set(getIndex() + offset, base);
    }

    @NotNull
    Iterator<Rect> iterator() {
        return bases.iterator();
    }

    /**
     * The position of the top base in iteration order.
     */
    int getIndex() {
        return bases.size() - 1;
    }
}
