/*
 * An immutable integer rectangle with factories from sizes, points and AWT types, plus
 * intersection, union, translation and resizing, each returning a new instance. All instances come
 * from the private constructor, so its size assertion covers every path. A fixed-length binary
 * Serializer handles binary persistence. XML goes through a mutable Builder whose public fields
 * JAXB fills, and the Adapter turns it into an immutable RectInt.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * represents a convenient (x, y) -&gt; (x + width, y + height) 2d rectangle with width and height defined rather than having one of the corners.<br/>
 * (x, y) is leftUp (right, down positive axis is assumed)<br/>
 * note, width and height never are negative and
 * consider (x + width, y + height) as going beyond rectangle<br/>
 * case: (0, 0) piece of rectangle begins at location : (0, 0) and have size : (0, 0)
 *
 */
@XmlJavaTypeAdapter(type = RectInt.Builder.class, value = RectInt.Adapter.class)
public final class RectInt implements Buildable<RectInt, RectInt.Builder>, Serializable {

    /**
     * Shared zero rect returned by rectInt() and copied by the no-argument Builder.
     */
    private static final RectInt EMPTY_RECT = new RectInt(0, 0, 0, 0);

    @XmlAttribute
    public final int x;

    @XmlAttribute
    public final int y;

    @XmlAttribute
    public final int width;

    @XmlAttribute
    public final int height;

    @NotNull
    public static Serializer<RectInt> serializer() {
        return SERIALIZER;
    }

    @NotNull
    public static RectInt rectInt() {
        return EMPTY_RECT;
    }

    @NotNull
    public static RectInt rectInt(@NotNull SizeInt size) {
        return rectInt(0, 0, size.width, size.height);
    }

    @NotNull
    public static RectInt rectInt(@NotNull Rectangle src) {
        return rectInt(src.x, src.y, src.width, src.height);
    }

    /**
     * Bounding box of the points, seeded from the first and widened by min/max over the rest. No
     * points give the shared zero rect, and a single point gives a zero-size rect at that point.
     */
    @NotNull
    public static RectInt rectInt(@NotNull LocationInt... points) {
        if (points.length == 0)
            return rectInt();

        int x0 = points[0].x;
        int y0 = points[0].y;
        int x1 = points[0].x;
        int y1 = points[0].y;

        for (int i = 1; i < points.length; i++) {
            LocationInt p = points[i];
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }

        return rectInt(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Same bounding-box logic for AWT integer points.
     */
    @NotNull
    public static RectInt rectInt(@NotNull Point... points) {
        if (points.length == 0)
            return rectInt();

        int x0 = points[0].x;
        int y0 = points[0].y;
        int x1 = points[0].x;
        int y1 = points[0].y;

        for (int i = 1; i < points.length; i++) {
            Point p = points[i];
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }

        return rectInt(x0, y0, x1 - x0, y1 - y0);
    }

    @NotNull
    public static RectInt rectInt(@NotNull LocationInt origin, @NotNull SizeInt extent) {
        return rectInt(origin.x, origin.y, extent.width, extent.height);
    }

    @NotNull
    public static RectInt rectInt(@NotNull Point origin, @NotNull Dimension extent) {
        return rectInt(origin.x, origin.y, extent.width, extent.height);
    }

    @NotNull
    public static RectInt rectInt(int x, int y, int width, int height) {
        return new RectInt(x, y, width, height);
    }

/////////////
// Factory // ===---===---
/////////////

    public RectInt() {
        // Public no-argument constructor that builds a zero rect at the origin.
        this(0, 0, 0, 0);
    }

    private RectInt(int x, int y, int width, int height) {
        // Checked only when assertions are enabled.
        assert width >= 0 && height >= 0 : width + "," + height;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

////////
// Eq // ===---===---
////////

    @Override
	public boolean equals(Object obj) {
        // Exact comparison of all four fields, unlike the tolerance-based equals in Rect.
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        final RectInt rectInt = (RectInt) obj;

        if (height != rectInt.height)
            return false;
        if (width != rectInt.width)
            return false;
        //noinspection RedundantIfStatement
        if (x != rectInt.x)
            return false;
        if (y != rectInt.y)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of the same four fields equals compares, so equal
        // rects hash equally.
        int result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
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

    @NotNull
    public RectInt intersection(@NotNull RectInt rect) {
        // The overlap spans from the larger left/top edge to the smaller right/bottom edge.
        // Example: (0,0,4,4) and (2,1,4,4) give (2,1,2,3). Rects that only touch give zero width
        // or height.
        int x1 = Math.max(x, rect.x);
        int y1 = Math.max(y, rect.y);
        int x2 = Math.min(x + width, rect.x + rect.width);
        int y2 = Math.min(y + height, rect.y + rect.height);
        return new RectInt(x1, y1, x2 - x1, y2 - y1);
    }

//////////
// Dsct // ===---===---
//////////

    @NotNull
    public LocationInt location() {
        return LocationInt.locationInt(x, y);
    }

    @NotNull
    public RectInt translate(int tx, int ty) {
        // Shifts the origin by the offsets and keeps the size.
        return new RectInt(x + tx, y + ty, width, height);
    }

    @NotNull
    public RectInt relocate(int x, int y) {
        // Sets an absolute origin and keeps the size.
        return new RectInt(x, y, width, height);
    }

    @NotNull
    public RectInt resize(int width, int height) {
        return new RectInt(x, y, width, height);
    }

    @NotNull
    public RectInt resize(@NotNull SizeInt size) {
        return new RectInt(x, y, size.width, size.height);
    }

    @NotNull
    public SizeInt size() {
        return SizeInt.sizeInt(width, height);
    }

    @NotNull
    public RectInt union(@NotNull RectInt rect) {
        // Smallest rect covering both, including any gap between them. Example: (0,0,1,1) and
        // (3,2,1,1) give (0,0,4,3).
        int x1 = Math.min(x, rect.x);
        int y1 = Math.min(y, rect.y);
        int x2 = Math.max(x + width, rect.x + rect.width);
        int y2 = Math.max(y + height, rect.y + rect.height);
        return new RectInt(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    @NotNull
    public Builder getBuilder() {
        // Each call returns a fresh mutable copy of this rect's fields.
        return new Builder(this);
    }

    /**
     * Mutable mirror of RectInt for JAXB, with public attribute fields. getProduct builds an
     * immutable RectInt from the current field values.
     */
    @XmlType(name = "rectInt")
    public static class Builder implements Factory<RectInt> {

        @XmlAttribute
        public int x;

        @XmlAttribute
        public int y;

        @XmlAttribute
        public int width;

        @XmlAttribute
        public int height;

        public Builder() {
            this(EMPTY_RECT);
        }

        public Builder(RectInt src) {
            this.x = src.x;
            this.y = src.y;
            this.width = src.width;
            this.height = src.height;
        }

        @NotNull @Override public RectInt getProduct() {
            return rectInt(x, y, width, height);
        }
    }

    /**
     * Writes x, y, width, height as four ints in that order and reads them back the same way. The
     * anonymous class can call the private constructor directly.
     */
    private static final Serializer<RectInt> SERIALIZER = new Serializer<RectInt>() {
        @Override
        @NotNull
        public RectInt load(@NotNull DataInput in) throws IOException {
            int x = in.readInt();
            int y = in.readInt();
            int width = in.readInt();
            int height = in.readInt();
            return new RectInt(x, y, width, height);
        }

        @Override
        public void store(@NotNull RectInt value, @NotNull DataOutput out) throws IOException {
            out.writeInt(value.x);
            out.writeInt(value.y);
            out.writeInt(value.width);
            out.writeInt(value.height);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Four ints of four bytes each give a fixed 16-byte record.
            return 4*4;
        }
    };

    /**
     * Named by the class-level XmlJavaTypeAdapter, so JAXB converts between Builder and RectInt
     * through it.
     */
    public static class Adapter extends BuildableXmlAdapter<Builder, RectInt> {
        public Adapter() {
            super(Builder.class, RectInt.class);
        }
    }
}
