/*
 * Gives HotSpot a mutable, XML-bindable form: the copy constructor takes a spot apart and
 * getProduct builds a new one. The area is copied at both points, so a product and its builder
 * never share one Area. The nested AreaAdapter turns an Area into text by walking its path
 * segments and rebuilds it by replaying them into a Path2D.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable form of a HotSpot: its area, null for a default spot, and its properties.
 */
@XmlType(name = "hotSpot")
public class HotSpotBuilder implements Factory<HotSpot> {

    @Nullable
    @XmlJavaTypeAdapter(type = String.class, value = AreaAdapter.class)
    public Area area;

    /**
     * Starts empty; the copy constructor adds the source's entries.
     */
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
        // props is handed to HotSpot as it is, while the area goes in as a fresh copy; a null area
        // gives a default spot.
        return new HotSpot(area != null ? new Area(area) : null, props);
    }

    /**
     * The wire form of an area: its path segments as HotSpot.toString writes them, "M,x,y;",
     * "L,x,y;", "Q,x1,y1,x2,y2;", "C,x1,y1,x2,y2,x3,y3;" and "E;" for a close.
     */
    public static class AreaAdapter extends NullSafeXmlAdapter<String, Area> {
        private static final String SEGMENT_TYPES = "MLQCE";

        public AreaAdapter() {
            super(String.class, Area.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull Area v) {
            final StringBuilder result = new StringBuilder();
            // Six slots fit the largest segment, a cubic with three points.
            final double[] coords = new double[6];
            for (PathIterator i = v.getPathIterator(HotSpot.IDENTITY_TRANSFORM); !i.isDone(); i.next()) {
                final int type = i.currentSegment(coords);
                // The segment type constants 0 to 4 index M, L, Q, C and E in SEGMENT_TYPES.
                result.append(SEGMENT_TYPES.charAt(type));
                for (int j = 0; j < points(type); j++) {
                    result.append(',').append(coords[j]);
                }
                result.append(';');
            }
            return result.toString();
        }

        @Override
        @NotNull
        protected Area doUnmarshal(@NotNull String v) {
            final Path2D.Double path = new Path2D.Double();
            // Empty segments are skipped, so "" gives an empty Area; e.g. "M,0.0,0.0;L,1.0,0.0;E;"
            // replays moveTo(0, 0), lineTo(1, 0) and closePath.
            for (String segment : v.split(";")) {
                if (segment.isEmpty()) {
                    continue;
                }
                final String[] items = segment.split(",");
                // Takes every number after the letter; a segment with fewer than its type needs
                // throws ArrayIndexOutOfBoundsException in the switch.
                final double[] c = new double[items.length - 1];
                for (int j = 0; j < c.length; j++) {
                    c[j] = Double.parseDouble(items[j + 1]);
                }
                // indexOf maps the letter back to the PathIterator constant; an unknown letter
                // gives -1 and reaches the default.
                switch (SEGMENT_TYPES.indexOf(items[0])) {
                    case PathIterator.SEG_MOVETO:
                        path.moveTo(c[0], c[1]);
                        break;
                    case PathIterator.SEG_LINETO:
                        path.lineTo(c[0], c[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        path.quadTo(c[0], c[1], c[2], c[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                        break;
                    case PathIterator.SEG_CLOSE:
                        path.closePath();
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid path segment: " + segment);
                }
            }
            return new Area(path);
        }

        /**
         * The number of coordinates of a segment type: two a point.
         */
        private static int points(int type) {
            // E.g. QUADTO needs 4 coordinates, CUBICTO 6, MOVETO and LINETO 2, and CLOSE none.
            return type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CUBICTO ? 6 : 2;
        }
    }
}
