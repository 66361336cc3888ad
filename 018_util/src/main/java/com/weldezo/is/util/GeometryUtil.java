/*
 * Maps a list of Location points to a new list, either shifted by a Size offset or passed through
 * an AffineTransform. The input list is left unchanged, and each result keeps the input's order
 * and length.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Operations on lists of points.
 */
public final class GeometryUtil {

    @NotNull
    public static List<Location> translate(@NotNull Size offset, @NotNull List<Location> points) {
        final List<Location> result = CollectionUtil.list(points.size());
        for (Location point : points) {
            // For example, (1,2) shifted by a Size of 3 by 4 becomes (4,6).
            result.add(point.add(offset));
        }
        return result;
    }

    @NotNull
    public static List<Location> transform(@NotNull AffineTransform transform, @NotNull List<Location> points) {
        final List<Location> result = CollectionUtil.list(points.size());
        // One destination point is reused on every pass; its coordinates are copied into a new
        // Location each time.
        final Point2D.Double dst = new Point2D.Double();
        for (Location point : points) {
            transform.transform(new Point2D.Double(point.x, point.y), dst);
            result.add(Location.location(dst.x, dst.y));
        }
        return result;
    }

    private GeometryUtil() {
    }
}
