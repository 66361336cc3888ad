package com.weldezo.is.sleng;

import com.weldezo.is.util.Scale;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The pending scales of SlengOptimizerFilter, one per layer. Depths count from the top entry, 0,
 * downwards with positive numbers.
 */
class ScaleStack {

    private final List<Scale> scales = CollectionUtil.list();

    void insert(@NotNull Scale scale) {
        scales.add(scale);
    }

    /**
     * Inserts the scale so that it ends up at the depth.
     */
    void insert(int depth, @NotNull Scale scale) {
        scales.add(scales.size() - depth, scale);
    }

    @NotNull
    Scale remove() {
        return scales.remove(scales.size() - 1);
    }

    @NotNull
    Scale get(int depth) {
        return scales.get(scales.size() - 1 - depth);
    }

    void swap() {
        Scale top = remove();
        scales.add(scales.size() - 1, top);
    }

    /**
     * Moves the top entry down to the depth, as setLayer moves the top layer.
     */
    void setLayer(int depth) {
        insert(depth, remove());
    }
}
