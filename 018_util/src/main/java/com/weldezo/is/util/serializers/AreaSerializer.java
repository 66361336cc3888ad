/*
 * Writes an Area's outline segment by segment from its PathIterator and rebuilds the Area by
 * replaying the segments into a GeneralPath. coordCount keeps the reader and the writer in step,
 * because it fixes how many floats follow each type byte. The byte 127 ends the stream, so load
 * stops without a count; because the length varies, dataLength is refused.
 */
package com.weldezo.is.util.serializers;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An area as its outline: per segment a byte PathIterator type and its float coordinates, then
 * the byte 127.
 */
public class AreaSerializer implements Serializer<Area> {

    /**
     * Lies outside the PathIterator segment types 0 to 4, so it cannot be read as a segment.
     */
    private static final int END = 127;

    private static final AreaSerializer INSTANCE = new AreaSerializer();

    @NotNull
    public static Serializer<Area> create() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public Area load(@NotNull DataInput in) throws IOException {
        final GeneralPath path = new GeneralPath();
        // Each pass reads one type byte; for an unknown type, coordCount throws
        // IllegalArgumentException before any coordinates are read.
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            final float[] coords = new float[6];
            for (int i = 0; i < coordCount(type); ++i) {
                coords[i] = in.readFloat();
            }
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
                // Only SEG_CLOSE can reach the default, since coordCount has already rejected
                // every other type.
                default:
                    path.closePath();
            }
        }
        return new Area(path);
    }

    @Override
    public void store(@NotNull Area value, @NotNull DataOutput out) throws IOException {
        final float[] coords = new float[6];
        for (PathIterator i = value.getPathIterator(null); !i.isDone(); i.next()) {
            // currentSegment fills a float array, so coordinates are stored at float precision.
            final int type = i.currentSegment(coords);
            out.writeByte(type);
            // Only the type's own coordinates are written; for example, a LINETO takes one type
            // byte plus two 4-byte floats, 9 bytes in all.
            for (int j = 0; j < coordCount(type); ++j) {
                out.writeFloat(coords[j]);
            }
        }
        out.writeByte(END);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized area varies");
    }

    private static int coordCount(int type) {
        switch (type) {
            case PathIterator.SEG_MOVETO:
            case PathIterator.SEG_LINETO:
                return 2;
            case PathIterator.SEG_QUADTO:
                return 4;
            case PathIterator.SEG_CUBICTO:
                return 6;
            case PathIterator.SEG_CLOSE:
                return 0;
            default:
                throw new IllegalArgumentException("unknown path segment type " + type);
        }
    }

    private AreaSerializer() {
    }
}
