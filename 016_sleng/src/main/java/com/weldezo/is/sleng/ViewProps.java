/*
 * Holds a rendition's output settings as an immutable value built only through Builder, whose
 * private constructor resolves two things: a null encoding becomes the format's defaultEncoding,
 * and the domain list is wrapped as unmodifiable. The shared serializer stores and loads every
 * field in declaration order, with format and encoding as int ordinals. Because it stores the
 * already resolved encoding, a loaded value never goes through the null fallback.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Output settings of a rendition: format, encoding, what to embed, JPEG quality and the background.
 */
public class ViewProps implements Serializable {

    @NotNull
    public final ResponseFormatEnum format;
    public final boolean hasAlpha;
    @NotNull
    public final ImageEncodingEnum encoding;
    public final boolean iccEmbed;
    public final boolean xmpEmbed;
    public final boolean pathEmbed;
    /**
     * Taken as given; a fresh Builder sets 80, and nothing here checks its range.
     */
    public final int jpegQuality;
    @NotNull
    public final Color bgColor;
    public final boolean downsampleChroma;
    @NotNull
    public final List<String> trustedDomains;

    @NotNull
    public static Builder viewPropsBuilder() {
        return new Builder();
    }

    @NotNull
    public static Serializer<ViewProps> viewPropsSerializer() {
        return SERIALIZER;
    }

    public static class Builder implements Factory<ViewProps> {
        private ResponseFormatEnum format = ResponseFormatEnum.JPEG;
        private boolean hasAlpha;
        /**
         * Left null unless set, which the constructor reads as a request for the format's default.
         */
        private ImageEncodingEnum encoding;
        private boolean iccEmbed;
        private boolean xmpEmbed;
        private boolean pathEmbed;
        private int jpegQuality = 80;
        private Color bgColor = Color.RGB_WHITE;
        private boolean downsampleChroma;
        /**
         * Shared empty list until trustedDomains is called; the constructor wraps whatever list
         * this holds at that point.
         */
        private List<String> trustedDomains = Collections.emptyList();

        @NotNull
        public Builder format(@NotNull ResponseFormatEnum format) {
            this.format = format;
            return this;
        }

        @NotNull
        public Builder hasAlpha(boolean hasAlpha) {
            this.hasAlpha = hasAlpha;
            return this;
        }

        /**
         * Null takes the format's default encoding.
         */
        @NotNull
        public Builder encoding(ImageEncodingEnum encoding) {
            this.encoding = encoding;
            return this;
        }

        @NotNull
        public Builder iccEmbed(boolean iccEmbed) {
            this.iccEmbed = iccEmbed;
            return this;
        }

        @NotNull
        public Builder xmpEmbed(boolean xmpEmbed) {
            this.xmpEmbed = xmpEmbed;
            return this;
        }

        @NotNull
        public Builder pathEmbed(boolean pathEmbed) {
            this.pathEmbed = pathEmbed;
            return this;
        }

        @NotNull
        public Builder jpegQuality(int jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        @NotNull
        public Builder bgColor(@NotNull Color bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        @NotNull
        public Builder downsampleChroma(boolean downsampleChroma) {
            this.downsampleChroma = downsampleChroma;
            return this;
        }

        @NotNull
        public Builder trustedDomains(@NotNull List<String> trustedDomains) {
            this.trustedDomains = trustedDomains;
            return this;
        }

        @Override
        @NotNull
        public ViewProps getProduct() {
            // Each call builds a new value from the builder's current fields; with no setter
            // called the result is JPEG with that format's default encoding, quality 80 and a
            // Color.RGB_WHITE background.
            return new ViewProps(this);
        }
    }

    @Override
    public String toString() {
        return format + "," + encoding + ",alpha=" + hasAlpha + ",icc=" + iccEmbed + ",xmp=" + xmpEmbed +
               ",path=" + pathEmbed + ",qlt=" + jpegQuality + ",bgc=" + bgColor + ",chroma=" + downsampleChroma +
               ",domains=" + trustedDomains;
    }

    private ViewProps(@NotNull Builder builder) {
        format = builder.format;
        hasAlpha = builder.hasAlpha;
        // A builder given only a format gets that format's defaultEncoding here, while an explicit
        // encoding wins even where it differs from the default.
        encoding = builder.encoding != null ? builder.encoding : format.defaultEncoding;
        iccEmbed = builder.iccEmbed;
        xmpEmbed = builder.xmpEmbed;
        pathEmbed = builder.pathEmbed;
        jpegQuality = builder.jpegQuality;
        bgColor = builder.bgColor;
        downsampleChroma = builder.downsampleChroma;
        // Wraps without copying, so this value shares the very list instance the builder held.
        trustedDomains = Collections.unmodifiableList(builder.trustedDomains);
    }

    /**
     * Format and encoding as int ordinals; the fields in declaration order.
     */
    private static final Serializer<ViewProps> SERIALIZER = new Serializer<ViewProps>() {
        @Override
        @NotNull
        public ViewProps load(@NotNull DataInput in) throws IOException {
            // Reads the fields in the order store writes them. Format is looked up in values() and
            // encoding through VALUES.get, so a bad ordinal fails in that lookup rather than with
            // an IOException, and the encoding passed on is never null.
            final Builder builder = viewPropsBuilder()
                    .format(ResponseFormatEnum.values()[in.readInt()])
                    .hasAlpha(in.readBoolean())
                    .encoding(ImageEncodingEnum.VALUES.get(in.readInt()))
                    .iccEmbed(in.readBoolean())
                    .xmpEmbed(in.readBoolean())
                    .pathEmbed(in.readBoolean())
                    .jpegQuality(in.readInt())
                    .bgColor(ColorSerializer.COLOR_SERIALIZER.load(in))
                    .downsampleChroma(in.readBoolean());
            // The domain list comes last, after the chroma flag, matching store.
            return builder.trustedDomains(Serializers.STRING_LIST_SERIALIZER.load(in)).getProduct();
        }

        @Override
        public void store(@NotNull ViewProps value, @NotNull DataOutput out) throws IOException {
            out.writeInt(value.format.ordinal());
            out.writeBoolean(value.hasAlpha);
            // Always the resolved encoding, since the constructor never leaves it null, so load
            // restores this exact encoding rather than the format's default at load time.
            out.writeInt(value.encoding.ordinal());
            out.writeBoolean(value.iccEmbed);
            out.writeBoolean(value.xmpEmbed);
            out.writeBoolean(value.pathEmbed);
            out.writeInt(value.jpegQuality);
            ColorSerializer.COLOR_SERIALIZER.store(value.bgColor, out);
            out.writeBoolean(value.downsampleChroma);
            Serializers.STRING_LIST_SERIALIZER.store(value.trustedDomains, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Throws because the colour and the domain list have no fixed encoded size, so no
            // fixed record length exists for this type.
            throw new UnsupportedOperationException("the length of serialized view props varies");
        }
    };
}
