package com.weldezo.is.sleng;

import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Engine's layers, iterated from the bottom up. Offsets count from the top layer, 0, downwards
 * with negative numbers.
 */
class LayerStack {

    private final List<Layer> layers = CollectionUtil.list();

    void insert(@NotNull Layer layer) {
        layers.add(layer);
    }

    @NotNull
    Layer remove() {
        return remove(0);
    }

    @NotNull
    Layer remove(int offset) {
        return layers.remove(getIndex() + offset);
    }

    @NotNull
    Layer get(int offset) {
        return layers.get(getIndex() + offset);
    }

    void swap() {
        final Layer top = layers.remove(getIndex());
        layers.add(getIndex(), top);
    }

    /**
     * Moves the top layer down to the offset, undoing a peek of that offset.
     */
    void setLayer(int offset) {
        final Layer layer = remove();
        layers.add(layers.size() + offset, layer);
    }

    boolean isEmpty() {
        return layers.isEmpty();
    }

    @NotNull
    Iterator<Layer> iterator() {
        return layers.iterator();
    }

    /**
     * The position of the top layer in iteration order.
     */
    int getIndex() {
        return layers.size() - 1;
    }

    /**
     * Disposes and removes every layer.
     */
    void dispose() {
        for (Layer layer : layers) {
            layer.dispose();
        }
        layers.clear();
    }

    @Override
    public String toString() {
        return layers.toString();
    }
}
