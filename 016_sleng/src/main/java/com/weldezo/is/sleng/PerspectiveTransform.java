package com.weldezo.is.sleng;

import com.weldezo.is.util.Location;
import com.weldezo.is.util.Rect;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The projective mapping that takes the corners of a rect (top left, top right, bottom right,
 * bottom left) onto four points in the same order.
 */
public final class PerspectiveTransform {

    /**
     * x = (a u + b v + c) / w and y = (d u + e v + f) / w with w = g u + h v + 1, where u and v run
     * from 0 to 1 across the rect.
     */
    private final double a, b, c, d, e, f, g, h;

    @NotNull
    private final Rect rect;

    @NotNull
    public static PerspectiveTransform perspectiveTransform(@NotNull List<Location> points, @NotNull Rect rect) {
        return new PerspectiveTransform(points, rect);
    }

    @NotNull
    public Location transformLocation(double x, double y) {
        final double u = (x - rect.x) / rect.width;
        final double v = (y - rect.y) / rect.height;
        final double w = g * u + h * v + 1;
        return Location.location((a * u + b * v + c) / w, (d * u + e * v + f) / w);
    }

    /**
     * Maps every point of the outline, curve control points included.
     *
     * @throws ImageAccessException code 10 when a point lies on or beyond the horizon of the mapping
     */
    @NotNull
    public Area transformArea(@NotNull Area area) throws ImageAccessException {
        final GeneralPath path = new GeneralPath();
        final double[] coords = new double[6];
        final float[] mapped = new float[6];
        for (PathIterator i = area.getPathIterator(null); !i.isDone(); i.next()) {
            final int type = i.currentSegment(coords);
            final int points = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 2 :
                                                                    type == PathIterator.SEG_CUBICTO ? 3 : 1;
            for (int j = 0; j < points; ++j) {
                final double u = (coords[2 * j] - rect.x) / rect.width;
                final double v = (coords[2 * j + 1] - rect.y) / rect.height;
                final double w = g * u + h * v + 1;
                if (!(w > 0)) {
                    throw new ImageAccessException(10, "perspective maps a point beyond the horizon", null);
                }
                mapped[2 * j] = (float) ((a * u + b * v + c) / w);
                mapped[2 * j + 1] = (float) ((d * u + e * v + f) / w);
            }
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(mapped[0], mapped[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(mapped[0], mapped[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(mapped[0], mapped[1], mapped[2], mapped[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(mapped[0], mapped[1], mapped[2], mapped[3], mapped[4], mapped[5]);
                    break;
                default:
                    path.closePath();
            }
        }
        return new Area(path);
    }

    private PerspectiveTransform(@NotNull List<Location> points, @NotNull Rect rect) {
        this.rect = rect;
        final Location p0 = points.get(0), p1 = points.get(1), p2 = points.get(2), p3 = points.get(3);
        final double dx1 = p1.x - p2.x, dx2 = p3.x - p2.x, dx3 = p0.x - p1.x + p2.x - p3.x;
        final double dy1 = p1.y - p2.y, dy2 = p3.y - p2.y, dy3 = p0.y - p1.y + p2.y - p3.y;
        final double det = dx1 * dy2 - dx2 * dy1;
        g = (dx3 * dy2 - dx2 * dy3) / det;
        h = (dx1 * dy3 - dx3 * dy1) / det;
        a = p1.x - p0.x + g * p1.x;
        b = p3.x - p0.x + h * p3.x;
        c = p0.x;
        d = p1.y - p0.y + g * p1.y;
        e = p3.y - p0.y + h * p3.y;
        f = p0.y;
    }
}
