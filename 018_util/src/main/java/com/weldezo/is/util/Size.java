/*
 * Represents an immutable width and height in doubles, built from numbers, a Location or a
 * Dimension2D. A Size can be rounded up or rounded to a SizeInt. It is stored in binary through a
 * fixed-length Serializer and carried in XML as "width,height" text by its nested Adapter.
 * zeroSize and serializer return shared instances, while the other factories build new objects.
 * Equality compares both sides with primitive ==, and the hash feeds width then height through
 * HashBuilder.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.SizeParser;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable width and height.
 */
@XmlJavaTypeAdapter(type = String.class, value = Size.Adapter.class)
public final class Size implements Serializable {

    private static final Size ZERO_SIZE = new Size(0.0, 0.0);

    /**
     * Two doubles, width then height: 16 bytes.
     */
    private static final Serializer<Size> SERIALIZER = new Serializer<Size>() {

        @Override
        public Size load(@NotNull DataInput in) throws IOException {
            // Reads in the order store writes, width first, so a stored 3.5 by 2 loads back as 3.5
            // by 2.
            final double width = in.readDouble();
            return size(width, in.readDouble());
        }

        @Override
        public void store(@NotNull Size value, @NotNull DataOutput out) throws IOException {
            out.writeDouble(value.width);
            out.writeDouble(value.height);
        }

        @Override
        public int dataLength() {
            // Must match store, which makes two writeDouble calls of 8 bytes each.
            return 2 * 8;
        }
    };

    public final double width;
    public final double height;

    @NotNull
    public static Size size(double width, double height) {
        return new Size(width, height);
    }

    /**
     * The offset from the origin to the location.
     */
    @NotNull
    public static Size size(@NotNull Location location) {
        // For example, the location (4,-1) gives a Size of 4 by -1.
        return new Size(location.x, location.y);
    }

    @NotNull
    public static Size size(@NotNull Dimension2D.Double dimension) {
        return new Size(dimension.width, dimension.height);
    }

    @NotNull
    public static Size zeroSize() {
        return ZERO_SIZE;
    }

    @NotNull
    public static Serializer<Size> serializer() {
        return SERIALIZER;
    }

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @NotNull
    public Size ceil() {
        // Rounds each side up on its own, so 2.1 by 3.0 becomes 3.0 by 3.0, and a negative side
        // moves toward zero: -1.5 becomes -1.0.
        return new Size(Math.ceil(width), Math.ceil(height));
    }

    @NotNull
    public SizeInt roundToInt() {
        return SizeInt.sizeInt(ConversionUtil.roundToInt(width), ConversionUtil.roundToInt(height));
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Size) && ((Size) obj).width == width && ((Size) obj).height == height;
    }

    @Override
    public int hashCode() {
        // A zero size hashes to 31 * (31 * 17) = 16337, the same as the origin Location, because
        // both feed two doubles through HashBuilder.
        return HashBuilder.hashBuilder().add(width).add(height).getProduct();
    }

    @Override
    public String toString() {
        // For example, 2 by 3 prints as "2.0,3.0", the text the Adapter writes.
        return width + "," + height;
    }

    /**
     * The wire form: the text "width,height" that toString writes and SizeParser reads.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, Size> {
        public Adapter() {
            super(String.class, Size.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull Size v) {
            return v.toString();
        }

        @Override
        @NotNull
        protected Size doUnmarshal(@NotNull String v) throws ParsingException {
            return SizeParser.sizeParser().parse(v);
        }
    }
}
