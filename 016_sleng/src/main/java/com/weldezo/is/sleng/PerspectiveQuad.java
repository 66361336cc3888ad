/*
 * Holds the four corner points of a quadrilateral as final Location fields, pt0 to pt3, and a
 * serializer that writes and loads them in that order. Derived views give the points as a
 * read-only list, the bounding box as minimum and maximum points or as an integer rectangle, and a
 * check that the corners pt1, pt2 and pt3 are not collinear. Equality, hashing and the text form
 * all go corner by corner in the same order.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PerspectiveQuad {
    @NotNull
    public final Location pt0;
    @NotNull
    public final Location pt1;
    @NotNull
    public final Location pt2;
    @NotNull
    public final Location pt3;

    /**
     * Writes the four corners in order pt0 to pt3. dataLength is unsupported.
     */
    private static final Serializer<PerspectiveQuad> SERIALIZER = new Serializer<PerspectiveQuad>() {
        @Override
        @NotNull
        public PerspectiveQuad load(@NotNull DataInput in) throws IOException {
            // Arguments are evaluated left to right, so the four loads fill pt0 to pt3 in their
            // stored order.
            return new PerspectiveQuad(Serializers.LOCATION_SERIALIZER.load(in), Serializers.LOCATION_SERIALIZER.load(in),
                                       Serializers.LOCATION_SERIALIZER.load(in), Serializers.LOCATION_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull PerspectiveQuad value, @NotNull DataOutput out) throws IOException {
            Serializers.LOCATION_SERIALIZER.store(value.pt0, out);
            Serializers.LOCATION_SERIALIZER.store(value.pt1, out);
            Serializers.LOCATION_SERIALIZER.store(value.pt2, out);
            Serializers.LOCATION_SERIALIZER.store(value.pt3, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("dataLength");
        }
    };

    @NotNull
    public static Serializer<PerspectiveQuad> perspectiveQuadSerializer() {
        return SERIALIZER;
    }

    public PerspectiveQuad() {
        // Each corner comes from the no-argument Location.location() factory.
        pt0 = Location.location();
        pt1 = Location.location();
        pt2 = Location.location();
        pt3 = Location.location();
    }

    public PerspectiveQuad(@NotNull List<Location> points) {
        // Precondition: exactly four points. With assertions disabled, fewer points throw from get
        // and extra ones are ignored. The list's Location objects are kept, not copied.
        assert points.size() == 4 : points.size();
        pt0 = points.get(0);
        pt1 = points.get(1);
        pt2 = points.get(2);
        pt3 = points.get(3);
    }

    public PerspectiveQuad(@NotNull Location pt0, @NotNull Location pt1, @NotNull Location pt2, @NotNull Location pt3) {
        this.pt0 = pt0;
        this.pt1 = pt1;
        this.pt2 = pt2;
        this.pt3 = pt3;
    }

    @NotNull
    public List<Location> getPoints() {
        // Builds a new read-only list on each call, always holding the four corners in field
        // order.
        List<Location> result = CollectionUtil.list(4);
        result.add(pt0);
        result.add(pt1);
        result.add(pt2);
        result.add(pt3);
        return Collections.unmodifiableList(result);
    }

    @NotNull
    public RectInt getBounds() {
        // Rounds the minimum and maximum corners separately, then subtracts. For example, corners
        // (1,2), (5,2), (5,7) and (1,7) give min (1,2) and max (5,7), which is a rectangle at
        // (1,2) of width 4 and height 5.
        Location minPt = getMinPt(), maxPt = getMaxPt();
        int minX = ConversionUtil.roundToInt(minPt.x), minY = ConversionUtil.roundToInt(minPt.y);
        int maxX = ConversionUtil.roundToInt(maxPt.x), maxY = ConversionUtil.roundToInt(maxPt.y);
        return RectInt.rectInt(minX, minY, maxX - minX, maxY - minY);
    }

    @NotNull
    public Location getMinPt() {
        // The minimum is taken per axis, so the result need not be one of the corners: (0,5) and
        // (3,1) give (0,1).
        double minX = Math.min(Math.min(Math.min(pt0.x, pt1.x), pt2.x), pt3.x);
        double minY = Math.min(Math.min(Math.min(pt0.y, pt1.y), pt2.y), pt3.y);
        return Location.location(minX, minY);
    }

    @NotNull
    public Location getMaxPt() {
        double maxX = Math.max(Math.max(Math.max(pt0.x, pt1.x), pt2.x), pt3.x);
        double maxY = Math.max(Math.max(Math.max(pt0.y, pt1.y), pt2.y), pt3.y);
        return Location.location(maxX, maxY);
    }

    public boolean isValid() {
        // The cross product of the vectors from pt2 to pt1 and from pt2 to pt3 is zero exactly
        // when those three corners are collinear. For example, pt1=(1,0), pt2=(0,0), pt3=(0,1)
        // give 1*1 - 0*0 = 1, which is valid. pt0 is not checked.
        double dx1 = pt1.x - pt2.x;
        double dx2 = pt3.x - pt2.x;
        double dy1 = pt1.y - pt2.y;
        double dy2 = pt3.y - pt2.y;
        return dx1 * dy2 - dx2 * dy1 != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PerspectiveQuad that = (PerspectiveQuad)o;

        return pt0.equals(that.pt0) && pt1.equals(that.pt1) && pt2.equals(that.pt2) && pt3.equals(that.pt3);
    }

    @Override
    public int hashCode() {
        // Combines the corners in order with the multiplier 31, so the same points in a different
        // order usually hash differently, matching the order-sensitive equals.
        int result = pt0.hashCode();
        result = 31 * result + pt1.hashCode();
        result = 31 * result + pt2.hashCode();
        result = 31 * result + pt3.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Produces "x,y;x,y;x,y;x,y" for pt0 to pt3, with no spaces and no trailing separator.
        StringBuilder builder = new StringBuilder();
        builder.append(pt0.x).append(',').append(pt0.y).append(';');
        builder.append(pt1.x).append(',').append(pt1.y).append(';');
        builder.append(pt2.x).append(',').append(pt2.y).append(';');
        builder.append(pt3.x).append(',').append(pt3.y);
        return builder.toString();
    }
}
