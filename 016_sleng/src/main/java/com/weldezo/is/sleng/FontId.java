/*
 * Holds an immutable font key, ordered and hashed from its name plus a three-bit flags value
 * (postscript 4, bold 2, italic 1). Equality is defined through compareTo, so ordering and
 * equality agree. The key has three other forms: a binary one through the shared serializer, an
 * XML one through the Builder that the Adapter fills and reads back, and a readable toString.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Names a font of a catalog: a family with bold and italic flags, or a PostScript name, which
 * carries no style flags. Ordered by name, then the flags, so it can key a tree map.
 */
@XmlJavaTypeAdapter(type = FontId.Builder.class, value = FontId.Adapter.class)
public final class FontId implements Comparable<FontId>, Serializable {

    @NotNull
    public final String name;
    public final boolean bold;
    public final boolean italic;
    public final boolean postscript;

    private static final Serializer<FontId> SERIALIZER = new Serializer<FontId>() {
        @Override
        @NotNull
        public FontId load(@NotNull DataInput in) throws IOException {
            final String name = in.readUTF();
            final boolean bold = in.readBoolean();
            final boolean italic = in.readBoolean();
            // The flags are read in the order store writes them: bold, italic, postscript.
            return new FontId(name, bold, italic, in.readBoolean());
        }

        @Override
        public void store(@NotNull FontId value, @NotNull DataOutput out) throws IOException {
            // writeUTF uses a two-byte length prefix, so a name whose modified UTF-8 form passes
            // 65535 bytes throws UTFDataFormatException.
            out.writeUTF(value.name);
            out.writeBoolean(value.bold);
            out.writeBoolean(value.italic);
            out.writeBoolean(value.postscript);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("the length of a serialized font id varies");
        }
    };

    @NotNull
    public static Serializer<FontId> fontIdSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static FontId createFontId(@NotNull String name, boolean bold, boolean italic) {
        return new FontId(name, bold, italic, false);
    }

    @NotNull
    public static FontId createPostScriptFontId(@NotNull String name) {
        return new FontId(name, false, false, true);
    }

    /**
     * The plain style of the same family; a PostScript id is its own base.
     */
    @NotNull
    public FontId getBaseFontId() {
        // Plain and PostScript ids return themselves; otherwise a new plain id is made, e.g. Arial
        // bold italic gives plain Arial.
        return postscript || !(bold || italic) ? this : createFontId(name, false, false);
    }

    @Override
    public int compareTo(@NotNull FontId o) {
        int result = name.compareTo(o.name);
        if (result == 0) {
            // Flags differ by at most 7, so the subtraction cannot overflow; e.g. plain (0) sorts
            // before italic (1), bold (2), bold italic (3) and PostScript (4).
            result = flags() - o.flags();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FontId && compareTo((FontId) obj) == 0;
    }

    @Override
    public int hashCode() {
        // flags() fits in three bits, so multiplying by 8 keeps the style ids of one name on
        // distinct hashes.
        return name.hashCode() * 8 + flags();
    }

    @Override
    public String toString() {
        // E.g. a bold italic Arial prints "Arial,bold,italic", and a PostScript id prints its name
        // followed by "(ps)".
        return postscript ? name + "(ps)" : name + (bold ? ",bold" : "") + (italic ? ",italic" : "");
    }

    private int flags() {
        return (postscript ? 4 : 0) + (bold ? 2 : 0) + (italic ? 1 : 0);
    }

    private FontId(@NotNull String name, boolean bold, boolean italic, boolean postscript) {
        this.name = name;
        this.bold = bold;
        this.italic = italic;
        this.postscript = postscript;
    }

    /**
     * The wire form of a font id.
     */
    @XmlType(name = "fontId")
    public static class Builder implements Factory<FontId> {
        @NotNull
        public String name = "";
        public boolean bold;
        public boolean italic;
        public boolean postscript;

        @Override
        @NotNull
        public FontId getProduct() {
            // Passes all four fields as they are, so unlike the factory methods it accepts a
            // PostScript id with style flags.
            return new FontId(name, bold, italic, postscript);
        }
    }

    public static class Adapter extends NullSafeXmlAdapter<Builder, FontId> {
        public Adapter() {
            super(Builder.class, FontId.class);
        }

        @Override
        @NotNull
        protected Builder doMarshal(@NotNull FontId v) {
            final Builder result = new Builder();
            result.name = v.name;
            result.bold = v.bold;
            result.italic = v.italic;
            result.postscript = v.postscript;
            return result;
        }

        @Override
        @NotNull
        protected FontId doUnmarshal(@NotNull Builder v) {
            return v.getProduct();
        }
    }
}
