/*
 * Holds an immutable description of a font's files, made only through fontSpec, with a binary form
 * from the shared serializer. Each optional part is written as a presence boolean followed, when
 * present, by its value, and load reads the parts back in the same order: font path, metrics path,
 * kerning path, last modified. Equality covers all four fields, while the hash uses only the font
 * path.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Where a font's files are: the font itself, and optionally its metrics and kerning files, with the
 * time the catalog last changed it.
 */
public final class FontSpec implements Serializable {

    @NotNull
    public final String fontPath;
    @NotNull
    public final Option<String> metricsPath;
    @NotNull
    public final Option<String> kerningPath;
    @NotNull
    public final Option<Long> lastModified;

    /**
     * The font path, then each option as a presence flag and its value.
     */
    private static final Serializer<FontSpec> SERIALIZER = new Serializer<FontSpec>() {
        @Override
        @NotNull
        public FontSpec load(@NotNull DataInput in) throws IOException {
            // The order must match store; e.g. font "a.ttf", no metrics, kerning "a.kern" and
            // lastModified 1000 take 7 + 1 + 9 + 9 = 26 bytes.
            final String fontPath = in.readUTF();
            final Option<String> metricsPath = loadPath(in);
            final Option<String> kerningPath = loadPath(in);
            // A false flag leaves the long unread, so the next field starts right after the flag.
            final Option<Long> lastModified = in.readBoolean() ? Option.some(in.readLong()) : Option.<Long>none();
            return fontSpec(fontPath, metricsPath, kerningPath, lastModified);
        }

        @Override
        public void store(@NotNull FontSpec value, @NotNull DataOutput out) throws IOException {
            out.writeUTF(value.fontPath);
            storePath(value.metricsPath, out);
            storePath(value.kerningPath, out);
            // As with the paths, a present option that holds null is written as absent and loads
            // back as none.
            final Long time = value.lastModified.orNull();
            out.writeBoolean(time != null);
            if (time != null) {
                out.writeLong(time);
            }
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // The length prefixes of writeUTF and the optional parts make the size vary.
            throw new UnsupportedOperationException("the length of a serialized font spec varies");
        }

        // Mirrors storePath: one boolean, then a UTF string only when the boolean is true.
        private Option<String> loadPath(@NotNull DataInput in) throws IOException {
            return in.readBoolean() ? Option.some(in.readUTF()) : Option.<String>none();
        }

        /**
         * A present option that holds null is stored as absent.
         */
        private void storePath(@NotNull Option<String> path, @NotNull DataOutput out) throws IOException {
            final String value = path.orNull();
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF throws UTFDataFormatException for a string whose encoded form passes
                // 65535 bytes.
                out.writeUTF(value);
            }
        }
    };

    @NotNull
    public static Serializer<FontSpec> fontSpecSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static FontSpec fontSpec(@NotNull String fontPath, @NotNull Option<String> metricsPath,
                                    @NotNull Option<String> kerningPath, @NotNull Option<Long> lastModified) {
        return new FontSpec(fontPath, metricsPath, kerningPath, lastModified);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FontSpec)) {
            return false;
        }
        final FontSpec that = (FontSpec) obj;
        return fontPath.equals(that.fontPath) && metricsPath.equals(that.metricsPath) &&
               kerningPath.equals(that.kerningPath) && lastModified.equals(that.lastModified);
    }

    @Override
    public int hashCode() {
        // Uses only the font path, which equals compares too, so equal specs hash equally.
        return fontPath.hashCode();
    }

    @Override
    public String toString() {
        // lastModified is not printed.
        return fontPath + "," + metricsPath + "," + kerningPath;
    }

    private FontSpec(@NotNull String fontPath, @NotNull Option<String> metricsPath, @NotNull Option<String> kerningPath,
                     @NotNull Option<Long> lastModified) {
        this.fontPath = fontPath;
        this.metricsPath = metricsPath;
        this.kerningPath = kerningPath;
        this.lastModified = lastModified;
    }
}
