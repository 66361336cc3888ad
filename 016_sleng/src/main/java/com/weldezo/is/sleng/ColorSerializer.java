/*
 * Turns a Color into DataOutput values and back: the colour space ordinal, one float per component
 * of that space, then alpha, all read back in the order they are written.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A colour as the int ordinal of its colour space, one float per component, then the float alpha.
 */
public class ColorSerializer implements Serializer<Color> {

    public static final Serializer<Color> COLOR_SERIALIZER = new ColorSerializer();

    @Override
    @NotNull
    public Color load(@NotNull DataInput in) throws IOException {
        // An ordinal outside ColorSpaceEnum.values() throws ArrayIndexOutOfBoundsException, and
        // reordering the enum constants changes what stored colours mean.
        final ColorSpaceEnum colorSpace = ColorSpaceEnum.values()[in.readInt()];
        final float[] comps = new float[colorSpace.numComps];
        for (int i = 0; i < comps.length; ++i) {
            comps[i] = in.readFloat();
        }
        return Color.color(colorSpace, comps, in.readFloat());
    }

    @Override
    public void store(@NotNull Color value, @NotNull DataOutput out) throws IOException {
        final ColorSpaceEnum colorSpace = value.getColorSpace();
        out.writeInt(colorSpace.ordinal());
        for (int i = 0; i < colorSpace.numComps; ++i) {
            out.writeFloat(value.getComp(i));
        }
        out.writeFloat(value.getAlpha());
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        // The number of floats follows ColorSpaceEnum.numComps, e.g. 4 + 3 × 4 + 4 = 20 bytes for
        // RGB but 4 + 4 + 4 = 12 for GRAY, so there is no one fixed length.
        throw new UnsupportedOperationException("the length of a serialized color depends on its color space");
    }

    private ColorSerializer() {
    }
}
