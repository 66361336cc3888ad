package com.weldezo.is.ps.provider.defs;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A layer= value: the layer id (an Integer, "comp", or a layer name that refers to a named layer)
 * and the name given to the layer, if any.
 */
public final class LayerSpec implements Serializable {

    public static final LayerSpec LAYER_0 = new LayerSpec(0, null);

    public static final LayerSpec LAYER_COMP = new LayerSpec("comp", null);

    @NotNull
    private final Object layerId;
    @Nullable
    private final String layerName;

    public LayerSpec(@NotNull Object layerId, @Nullable String layerName) {
        this.layerId = layerId;
        this.layerName = layerName;
    }

    @NotNull
    public Object getLayerId() {
        return layerId;
    }

    @Nullable
    public String getLayerName() {
        return layerName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LayerSpec && layerId.equals(((LayerSpec) o).layerId)
               && (layerName == null ? ((LayerSpec) o).layerName == null : layerName.equals(((LayerSpec) o).layerName));
    }

    @Override
    public int hashCode() {
        return layerId.hashCode();
    }

    /**
     * The layer= text: "id" or "id,name".
     */
    @Override
    public String toString() {
        return layerName == null ? layerId.toString() : layerId + "," + layerName;
    }
}
