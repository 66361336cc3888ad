package com.weldezo.is.sleng;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.geom.Area;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable form of a HotSpot: its area, null for a default spot, and its properties.
 */
public class HotSpotBuilder implements Factory<HotSpot> {

    @Nullable
    public Area area;

    @NotNull
    public Map<String, LocalizedText> props = CollectionUtil.treeMap();

    public HotSpotBuilder() {
    }

    public HotSpotBuilder(@NotNull HotSpot src) {
        area = src.getArea() != null ? new Area(src.getArea()) : null;
        props.putAll(src.getProperties());
    }

    @Override
    @NotNull
    public HotSpot getProduct() {
        return new HotSpot(area != null ? new Area(area) : null, props);
    }
}
