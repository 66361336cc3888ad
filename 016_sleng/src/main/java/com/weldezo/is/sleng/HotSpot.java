/*
 * Represents an image region as an optional java.awt.geom.Area plus a sorted map of named
 * localized text properties; a missing area marks the default hotspot. The same data is written
 * three ways. SERIALIZER writes the nullable area and then the property map to a DataOutput. Java
 * serialization writes the non-transient fields and then the area as tagged path segments ended by
 * a sentinel. The nested JAXB adapter converts to and from HotSpotBuilder. Geometry methods need
 * an area to be present, and they either change it in place or replace it.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Writable;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.serializers.AreaSerializer;
import com.weldezo.is.util.serializers.MapSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlJavaTypeAdapter(value = HotSpot.Adapter.class, type = HotSpotBuilder.class)
public class HotSpot implements Buildable<HotSpot, HotSpotBuilder>, Writable, Serializable {
    
    /**
     * Key serializer for the property map inside SERIALIZER.
     */
    private static final Serializer<String> STRING_SERIALIZER = StringSerializer.stringSerializer();

    /**
     * Returns the shared serializer, which writes the nullable area and then the property map;
     * load reads them back in that same order.
     */
    @NotNull
    public static Serializer<HotSpot> hotspotSerializer() {
        return SERIALIZER;
    }

    /**
     * Null for the default hotspot. It is transient because writeObject and readObject write it by
     * hand as path segments.
     */
    @Nullable
    private transient Area area;
    /**
     * Properties ordered by key; setProperty keeps the href and nohref entries from coexisting.
     */
    private final TreeMap<String, LocalizedText> props;

    /**
     * Passed to getPathIterator so segments come back in the area's own coordinates,
     * untransformed.
     */
    public static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

    /**
     * Written after the last path segment during Java serialization. It differs from the
     * PathIterator segment codes 0 to 4, so readAreaObject can stop on it.
     */
    private static final int END_HOT_SPOT = 127;
    private static String HREF = "href";
    private static String NOHREF = "nohref";

    /**
     * dataLength throws because both the area's path and the map vary in length, so callers cannot
     * preallocate a fixed record size.
     */
    private static final Serializer<HotSpot> SERIALIZER = new Serializer<HotSpot>() {
        // Wrapped as nullable so a default hotspot with no area can be stored and loaded back as
        // null.
        private final Serializer<Area> areaSerializer = Serializers.nullableSerializer((Serializer) AreaSerializer.create());
        private final Serializer<TreeMap<String, LocalizedText>> propsSerializer =
                MapSerializer.treeMapSerializer(STRING_SERIALIZER, LocalizedText.localizedTextSerializer());

        @Override
        @NotNull
        public HotSpot load(@NotNull DataInput in) throws IOException {
            // Fields must be read in the order store writes them: area first, then properties.
            Area area = areaSerializer.load(in);
            TreeMap<String, LocalizedText> properties = propsSerializer.load(in);
            return new HotSpot(area, properties);
        }

        @Override
        public void store(@NotNull HotSpot value, @NotNull DataOutput out) throws IOException {
            areaSerializer.store(value.area, out);
            propsSerializer.store(value.props, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("HotSpot size cannot be predicted");
        }
    };

    /**
     * Default hotspot: no area and an empty property map.
     */
    public HotSpot() {
        this(null, new TreeMap<String, LocalizedText>());
    }

    /**
     * The area is kept by reference, not copied, so later changes to the caller's Area object show
     * up in this hotspot.
     */
    public HotSpot(final @Nullable Area area, @NotNull Map<String, LocalizedText> properties) {
        this.area = area;
        props = CollectionUtil.treeMap(properties);
    }

    public HotSpot(@NotNull HotSpot other) {
        // Deep-copies the area with new Area so transforming the copy leaves the other hotspot's
        // geometry alone.
        area = other.area != null ? new Area(other.area) : null;
        props = CollectionUtil.treeMap(other.props);
    }

    /**
     * True only when no area is set.
     */
    public boolean isDefault() {
        return area == null;
    }

    /**
     * Precondition, checked only with assertions enabled: no area has been set yet. A copy is
     * stored, so the caller's Area stays independent; passing null leaves the hotspot default.
     */
    public void setArea(@Nullable final Area area) {
        assert this.area == null;
        this.area = area != null ? new Area(area) : null;
    }

    @Nullable
    public Area getArea() {
        return area;
    }

    /**
     * The names href and nohref are matched ignoring case and exclude each other. A non-empty href
     * is stored under the given name after removing "nohref". An empty href removes both and
     * stores the empty value under "nohref". For example, setProperty("href", empty) leaves only
     * "nohref" -> empty. A nohref call removes "href" first. Any other name is simply put.
     */
    public void setProperty(@NotNull String name, @NotNull LocalizedText value) {
        if (name.equalsIgnoreCase(HREF)) {
            props.remove(NOHREF);
            if (value.isEmpty()) {
                props.remove(HREF);
                props.put(NOHREF, value);
            } else {
                props.put(name, value);
            }
        } else if (name.equalsIgnoreCase(NOHREF)) {
            props.remove(HREF);
            props.put(name, value);
        } else {
            props.put(name, value);
        }
    }

    /**
     * Returns null when no entry has this exact key.
     */
    public LocalizedText getProperty(@NotNull String name) {
        return props.get(name);
    }

    @NotNull
    public Map<String, LocalizedText> getProperties() {
        // A read-only view of the live map, so later setProperty calls show through it.
        return Collections.unmodifiableMap(props);
    }

    /**
     * Precondition: an area is set; with assertions disabled, a null area fails with
     * NullPointerException here.
     */
    public PathIterator getPathIterator() {
        assert area != null;
        return area.getPathIterator(IDENTITY_TRANSFORM);
    }

    /**
     * Changes the Area in place. If it came in through the two-argument constructor, the caller's
     * object changes too.
     */
    public void transform(final AffineTransform tm) {
        assert area != null;
        area.transform(tm);
    }

    /**
     * Replaces the area with the Area returned by transformArea instead of mutating it;
     * ImageAccessException comes from that call.
     */
    public void transform(@NotNull PerspectiveTransform tm) throws ImageAccessException {
        assert area != null;
        area = tm.transformArea(area);
    }

    /**
     * Reads the format produced by write, which is SERIALIZER's area-then-properties layout.
     */
    public static HotSpot read(final DataInputStream in) throws IOException {
        return SERIALIZER.load(in);
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        SERIALIZER.store(this, out);
    }

    @Override
    @NotNull
    public String toString() {
        // Builds "[area: {...}props: {...}]", where each segment prints as a letter tag and its
        // coordinates ending in ';'; for example, a move to (0,0) prints "M,0.0,0.0;".
        final StringWriter buffer = new StringWriter();
        final PrintWriter out = new PrintWriter(buffer);
        out.print("[");

        if (area != null) {
            out.print("area: {");
            if (area != null) {
                // Six slots hold the largest segment, a cubic with three points; each case prints
                // only the slots its segment type fills.
                double[] coords = new double[6];

                PathIterator i = area.getPathIterator(IDENTITY_TRANSFORM);
                while (!i.isDone()) {
                    switch (i.currentSegment(coords)) {
                        case PathIterator.SEG_MOVETO:
                            out.print("M," + coords[0] + "," + coords[1] + ";");
                            break;
                        case PathIterator.SEG_LINETO:
                            out.print("L," + coords[0] + "," + coords[1] + ";");
                            break;
                        case PathIterator.SEG_QUADTO:
                            out.print("Q," + coords[0] + "," + coords[1]);
                            out.print("," + coords[2] + "," + coords[3] + ";");
                            break;
                        case PathIterator.SEG_CUBICTO:
                            out.print("C," + coords[0] + "," + coords[1]);
                            out.print("," + coords[2] + "," + coords[3]);
                            out.print("," + coords[4] + "," + coords[5] + ";");
                            break;
                        case PathIterator.SEG_CLOSE:
                            out.print("E;");
                            break;
                        default:
                            // PathIterator defines only the five codes above, so any other value
                            // is reported as an error.
                            throw Scaffold.error();
                    }
                    i.next();
                }
            }
            out.print("}");
        }
        // Printed straight after the closing brace with no separator; the whole area part is
        // absent for a default hotspot.
        out.print("props: " + props);
        out.print("]");
        out.close();
        return buffer.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final HotSpot hotSpot = (HotSpot)obj;

        // Uses Area.equals(Area), which compares enclosed geometry, so areas built from different
        // paths can still be equal.
        if (area != null ? !area.equals(hotSpot.area) : hotSpot.area != null) {
            return false;
        }
        if (props != null ? !props.equals(hotSpot.props) : hotSpot.props != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only whether an area exists goes into the hash, not its path data. Geometrically equal
        // Areas can have different segments, and this keeps hashCode consistent with equals.
        int result = props != null ? props.hashCode() : 0;
        result = 31 * result + (area != null ? 1 : 0);
        return result;
    }

    private void readObject(final ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        // Restores the non-transient fields (the properties) before the hand-written area data
        // that follows them.
        aInputStream.defaultReadObject();
        area = readAreaObject(aInputStream);
    }

    /**
     * Reads segments, each an int code followed by that type's float coordinates, until the
     * END_HOT_SPOT sentinel. Coordinates are floats, so precision is that of the writer's float
     * output.
     */
    private static Area readAreaObject(ObjectInputStream in) throws IOException {
        final GeneralPath path = new GeneralPath();

        int segCount = 0;
        int type;
        while ((type = in.readInt()) != END_HOT_SPOT) {
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // Java evaluates arguments left to right, so x and y are read in the order
                    // writeAreaObject wrote them.
                    path.moveTo(in.readFloat(), in.readFloat());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(in.readFloat(), in.readFloat());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                                 in.readFloat());
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
                    throw Scaffold.error(type);
            }
            ++segCount;
        }
        // No segments before the sentinel means the writer had no area, so the default hotspot
        // round-trips as null.
        return segCount > 0 ? new Area(path) : null;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        // The order must match readObject: default fields, then segments, then the sentinel. The
        // sentinel is written even when the area is null.
        out.defaultWriteObject();
        writeAreaObject(out);
        out.writeInt(END_HOT_SPOT);
    }

    /**
     * Writes nothing for a null area. For example, a line to (3,4) becomes int 1, float 3, float
     * 4, since SEG_LINETO is 1 and takes two coordinates.
     */
    private void writeAreaObject(final ObjectOutputStream out) throws IOException {
        if (area == null) {
            return;
        }
        int parCount;

        PathIterator i = area.getPathIterator(IDENTITY_TRANSFORM);
        while (!i.isDone()) {
            // Only the first parCount entries are meaningful for the current segment and get
            // written.
            float[] coords = new float[6];

            int type = i.currentSegment(coords);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    out.writeInt(PathIterator.SEG_MOVETO);
                    parCount = 2;
                    break;
                case PathIterator.SEG_LINETO:
                    out.writeInt(PathIterator.SEG_LINETO);
                    parCount = 2;
                    break;
                case PathIterator.SEG_QUADTO:
                    out.writeInt(PathIterator.SEG_QUADTO);
                    parCount = 4;
                    break;
                case PathIterator.SEG_CUBICTO:
                    out.writeInt(PathIterator.SEG_CUBICTO);
                    parCount = 6;
                    break;
                case PathIterator.SEG_CLOSE:
                    out.writeInt(PathIterator.SEG_CLOSE);
                    parCount = 0;
                    break;
                default:
                    throw Scaffold.error(type);
            }
            for (int j = 0; j < parCount; ++j) {
                out.writeFloat(coords[j]);
            }
            i.next();
        }
    }

    /**
     * Writes the area's path segments followed by the end marker.
     */
    private static void writeArea(DataOutputStream out, Area area) throws IOException {
        int parCount;

        PathIterator i = area.getPathIterator(IDENTITY_TRANSFORM);
        while (!i.isDone()) {
            float[] coords = new float[6];

            int type = i.currentSegment(coords);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    out.write(PathIterator.SEG_MOVETO);
                    parCount = 2;
                    break;
                case PathIterator.SEG_LINETO:
                    out.write(PathIterator.SEG_LINETO);
                    parCount = 2;
                    break;
                case PathIterator.SEG_QUADTO:
                    out.write(PathIterator.SEG_QUADTO);
                    parCount = 4;
                    break;
                case PathIterator.SEG_CUBICTO:
                    out.write(PathIterator.SEG_CUBICTO);
                    parCount = 6;
                    break;
                case PathIterator.SEG_CLOSE:
                    out.write(PathIterator.SEG_CLOSE);
                    parCount = 0;
                    break;
                default:
                    throw Scaffold.error(type);
            }
            for (int j = 0; j < parCount; ++j) {
                out.writeFloat(coords[j]);
            }
            i.next();
        }
        out.write(END_HOT_SPOT);
    }

    @Override
    @NotNull
    public HotSpotBuilder getBuilder() {
        // Builder seeded from this hotspot; the XML adapter marshals through it.
        return new HotSpotBuilder(this);
    }

    /**
     * JAXB adapter that marshals a hotspot as its builder and unmarshals by asking the builder for
     * its product.
     */
    public static class Adapter extends NullSafeXmlAdapter<HotSpotBuilder, HotSpot> {
        public Adapter() {
            super(HotSpotBuilder.class, HotSpot.class);
        }

        @Override
        @NotNull
        protected HotSpotBuilder doMarshal(@NotNull final HotSpot v) throws Exception {
            return v.getBuilder();
        }

        @Override
        @NotNull
        protected HotSpot doUnmarshal(@NotNull final HotSpotBuilder v) throws Exception {
            return v.getProduct();
        }
    }
}
