/*
 * An immutable double-precision rectangle with value-style operations that each return a new Rect:
 * construction from sizes, corner points and AWT types, bounding boxes of point sets, containment,
 * union, scaling, translation, snapping to the integer grid, and conversion to RectInt. All
 * factories and operations funnel into rect(...) or the public constructor, so the non-negative
 * size assertions guard every result. A binary Serializer and JAXB attributes cover persistence.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * represents a convenient (x, y) -&gt; (x + width, y + height) 2d rectangle with width and height defined rather than having one of the corners.<br/>
 * (x, y) is leftUp (right, down positive axis is assumed)<br/>
 * note, width and height never are negative and
 * consider (x + width, y + height) as going beyond rectangle<br/>
 * case: (0, 0) piece of rectangle begins at location : (0, 0) and have size : (0, 0)
 *
 */
public final class Rect {

    @XmlAttribute
    public final double x;

    @XmlAttribute
    public final double y;

    @XmlAttribute
    public final double width;

    @XmlAttribute
    public final double height;

    /**
     * Shared zero-size rect at the origin; the point-list factories return it when given no
     * points.
     */
    private static final Rect EMPTY_RECT = new Rect(0.0, 0.0, 0.0, 0.0);

    /**
     * Writes x, y, width, height as four doubles in that order, and load reads them back in the
     * same order. Load goes through rect(), so the constructor's size assertions also apply to
     * stored data.
     */
    private static final Serializer<Rect> SERIALIZER = new Serializer<Rect>() {

        @Override
        public Rect load(@NotNull DataInput in) throws IOException {
            double x = in.readDouble();
            double y = in.readDouble();
            double width = in.readDouble();
            double height = in.readDouble();
            return rect(x, y, width, height);
        }

        @Override
        public void store(Rect value, @NotNull DataOutput out) throws IOException {
            out.writeDouble(value.x);
            out.writeDouble(value.y);
            out.writeDouble(value.width);
            out.writeDouble(value.height);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Four doubles of eight bytes each give a fixed 32-byte record.
            return 4*8;
        }
    };

    @NotNull
    public static Serializer<Rect> serializer() {
        return SERIALIZER;
    }

    @NotNull
    public static Rect emptyRect() {
        return EMPTY_RECT;
    }

    @NotNull
    public static Rect rect(double x, double y, double width, double height) {
        return new Rect(x, y, width, height);
    }

    @NotNull
    public static Rect rect(@NotNull Size size) {
        return rect(0, 0, size.width, size.height);
    }

    @NotNull
    public static Rect rect(@NotNull SizeInt size) {
        return rect(0, 0, size.width, size.height);
    }

    @NotNull
    public static Rect rect(@NotNull Location origin, @NotNull Size extent) {
        return rect(origin.x, origin.y, extent.width, extent.height);
    }

    @NotNull
    public static Rect rect(@NotNull RectInt src) {
        return rect(src.x, src.y, src.width, src.height);
    }

    @NotNull
    public static Rect rect(@NotNull Rectangle src) {
        return rect(src.x, src.y, src.width, src.height);
    }

    /**
     * Bounding box of the points, seeded from the first point and widened by min/max over the
     * rest. A single point gives a zero-size rect at that point. Example: (1,5) and (3,2) give x
     * 1, y 2, width 2, height 3.
     */
    @NotNull
    public static Rect rect(@NotNull List<Location> points) {
        if (points.size() == 0)
            return Rect.emptyRect();

        Location p = points.get(0);
        double x0 = p.x;
        double y0 = p.y;
        double x1 = p.x;
        double y1 = p.y;

        for (int i = 1; i < points.size(); i++) {
            p = points.get(i);
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }

        return Rect.rect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Varargs form of the list bounding box above, with the same empty and single-point results.
     */
    @NotNull
    public static Rect rect(@NotNull Location... points) {
        if (points.length == 0)
            return Rect.emptyRect();

        double x0 = points[0].x;
        double y0 = points[0].y;
        double x1 = points[0].x;
        double y1 = points[0].y;

        for (int i = 1; i < points.length; i++) {
            Location p = points[i];
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }

        return Rect.rect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Same bounding-box logic for AWT double points.
     */
    @NotNull
    public static Rect rect(@NotNull Point2D.Double... points) {
        if (points.length == 0)
            return emptyRect();

        double x0 = points[0].x;
        double y0 = points[0].y;
        double x1 = points[0].x;
        double y1 = points[0].y;

        for (int i = 1; i < points.length; i++) {
            Point2D.Double p = points[i];
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }

        return rect(x0, y0, x1 - x0, y1 - y0);
    }

    @NotNull
    public static Rect rect(@NotNull Point origin, @NotNull Dimension extent) {
        return rect(origin.x, origin.y, extent.width, extent.height);
    }

/////////////
// Factory // ===---===---
/////////////

    public Rect(double x, double y, double width, double height) {
        // These checks run only when assertions are enabled; without them a negative width or
        // height is stored as given.
        assert width >= 0. : width;
        assert height >= 0. : height;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

////////////
// Algebr // ===---===--- SUMMATOR (Linear)
////////////

    public boolean contains(Rect rect) {
        // Edges count as inside, so a rect contains itself and any zero-size rect lying on its
        // border.
        if (rect.x < x)
            return false;
        if (rect.y < y)
            return false;
        if (rect.x + rect.width > x + width)
            return false;
        if (rect.y + rect.height > y + height)
            return false;

        return true;
    }

    /**
     * Smallest rect covering both inputs, including any gap between them. Example: (0,0,1,1) and
     * (3,0,1,1) give (0,0,4,1).
     */
    @NotNull
    public Rect union(@NotNull Rect r) {
        double x1 = Math.min(getMinX(), r.getMinX());
        double x2 = Math.max(getMaxX(), r.getMaxX());
        double y1 = Math.min(getMinY(), r.getMinY());
        double y2 = Math.max(getMaxY(), r.getMaxY());

        return rect(x1, y1, x2 - x1, y2 - y1);
    }

    @NotNull
    public Rect scale(double xScale, double yScale) {
        // A negative factor mirrors across the axis, so the far edge becomes the new origin and
        // abs keeps the size non-negative. Example: x 1, width 2, xScale -1 gives x -3, width 2,
        // covering -3..-1.
        return rect(xScale >= 0 ? x * xScale : (x + width) * xScale,
                yScale >= 0 ? y * yScale : (y + height) * yScale,
                Math.abs(width * xScale),
                Math.abs(height * yScale));
    }

    @NotNull
    public Rect scale(Size scale) {
        return scale(scale.width, scale.height);
    }

    @NotNull
    public Rect scale(double scale) {
        return scale(scale, scale);
    }

    @NotNull
    public Rect translate(double dx, double dy) {
        return rect(x + dx, y + dy, width, height);
    }

    @NotNull
    public Rect translate(@NotNull Size offset) {
        return rect(x + offset.width, y + offset.height, width, height);
    }

    @NotNull
    public Rect move(double x, double y) {
        return rect(x, y, width, height);
    }

    @NotNull
    public Rect move(@NotNull Location location) {
        return rect(location.x, location.y, width, height);
    }

    @NotNull
    public Rect resize(double width, double height) {
        return rect(x, y, width, height);
    }

//////////
// Dsct // ===---===---
//////////

    @NotNull
    public Location location() {
        return Location.location(x, y);
    }

    @NotNull
    public Size size() {
        return Size.size(width, height);
    }

////////
// Qr // ===---===---
////////

    public double getMinX() {
        // With a non-negative width both branches give x when width is 0, so this returns x. The
        // same holds for the other three getters.
        return width > 0 ? x : x + width;
    }

    public double getMaxX() {
        return width > 0 ? x + width : x;
    }

    public double getMinY() {
        return height > 0 ? y : y + height;
    }

    public double getMaxY() {
        return height > 0 ? y + height : y;
    }

///////////
// Conv // ===---===---
///////////

    public RectInt roundToInt() {
        // Rounds the two opposite corners separately, and RectInt.rectInt takes their bounding
        // box. Example: x 0.4, width 1.2 gives corners 0 and 2, so width 2 where rounding the
        // width alone would give 1.
        LocationInt p1 = location().roundToInt();
        LocationInt p2 = location().add(size()).roundToInt();
        return RectInt.rectInt(p1, p2);
    }

    @NotNull
    public Rect ceil() {
        // Snaps outward to the enclosing integer grid. Example: x 0.5, width 2 becomes x 0, width
        // 3.
        double x0 = Math.floor(x);
        double x1 = Math.ceil(x + width);

        double y0 = Math.floor(y);
        double y1 = Math.ceil(y + height);

        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    @NotNull
    public Rect floor() {
        // Snaps inward to the integer grid inside the rect. Example: x 0.5, width 2 becomes x 1,
        // width 1.
        double x0 = Math.ceil(x);
        double x1 = Math.floor(x + width);

        double y0 = Math.ceil(y);
        double y1 = Math.floor(y + height);

        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    @NotNull
    public Rect round() {
        // Rounds both edges, not the width, so the result can differ from rounding each field
        // alone.
        double x0 = Math.round(x);
        double x1 = Math.round(x + width);

        double y0 = Math.round(y);
        double y1 = Math.round(y + height);

        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

////////
// Eq // ===---===---
////////

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        final Rect rect = (Rect) obj;

        // Absolute tolerance that does not scale with magnitude; each field must lie within 1e-11
        // of the other's.
        double eps = 1e-11;
        if (Math.abs(rect.x - x) > eps)
            return false;
        if (Math.abs(rect.y - y) > eps)
            return false;
        if (Math.abs(rect.width - width) > eps)
            return false;
        if (Math.abs(rect.height - height) > eps)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // equals compares fields within a tolerance, so no field value can feed the hash
        // without splitting rects that compare equal; a constant keeps the two consistent.
        return 0;
    }

/////////////
// Debug +++ // ===---===---
/////////////

    @Override
    @NotNull
    public String toString() {
        // Comma-separated x,y,width,height without spaces.
        return x + "," + y + ',' + width + ',' + height;
    }

    public boolean isEmpty() {
        // True when either side is zero, so a 0 by 5 line counts as empty.
        return width * height == 0;
    }

    public List<Location> vertices() {
        // Builds a new list on each call, starting at (x, y) and going clockwise on a y-down axis.
        return CollectionUtil.arrayListOf(new Location(x, y), new Location(x + width, y), new Location(x + width, y + height), new Location(x, y + height));
    }

    @NotNull
    public Rect extend(@NotNull Size leftUp, @NotNull Size rightDown) {
        return extend(leftUp.width, leftUp.height, rightDown.width, rightDown.height);
    }

    @NotNull
    public Rect extend(double left, double up, double right, double down) {
        // Pushes each side outward by its own amount, so width grows by left plus right. Negative
        // amounts shrink that side. Example: (10,10,5,5) extended by 1,2,3,4 gives (9,8,9,11).
        return rect(x - left, y - up, width + right + left, height + down + up);
    }
}
