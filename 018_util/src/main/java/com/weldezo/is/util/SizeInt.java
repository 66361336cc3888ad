/*
 * Represents an immutable integer width and height. It can test whether it is empty, check whether
 * a double Size fits inside it, and cross XML as "width,height" text through its nested Adapter.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.SizeIntParser;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable integer width and height.
 */
@XmlJavaTypeAdapter(type = String.class, value = SizeInt.Adapter.class)
public final class SizeInt implements Serializable {

    public final int width;
    public final int height;

    @NotNull
    public static SizeInt sizeInt(int width, int height) {
        return new SizeInt(width, height);
    }

    public SizeInt(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        // A size is empty when either side is zero; negative sides do not count, so -1 by 5 is not
        // empty.
        return width == 0 || height == 0;
    }

    /**
     * Whether a size fits within this one.
     */
    public boolean contains(@NotNull Size size) {
        // Both double sides must be no larger than the integer ones, so a 10 by 10 size contains
        // 10.0 by 9.5 but not 10.2 by 1.
        return size.width <= width && size.height <= height;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof SizeInt) && ((SizeInt) obj).width == width && ((SizeInt) obj).height == height;
    }

    @Override
    public int hashCode() {
        // For example, 4 by 3 hashes to 31 * 4 + 3 = 127.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // Unlike Size, this prints without decimals: 4 by 3 becomes "4,3".
        return width + "," + height;
    }

    /**
     * The wire form: the text "width,height" that toString writes and SizeIntParser reads.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, SizeInt> {
        public Adapter() {
            super(String.class, SizeInt.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull SizeInt v) {
            return v.toString();
        }

        @Override
        @NotNull
        protected SizeInt doUnmarshal(@NotNull String v) throws ParsingException {
            // The text must parse through SizeIntParser; text it rejects raises ParsingException.
            return SizeIntParser.sizeIntParser().parse(v);
        }
    }
}
