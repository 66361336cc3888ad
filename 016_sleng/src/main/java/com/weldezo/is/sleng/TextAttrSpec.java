/*
 * Holds one text layer's layout settings as an immutable value whose only constructor is private,
 * so every instance comes from Builder: by hand through its setters, from another spec through
 * init, or from a stream through read. Builder starts from fixed defaults, and getProduct copies
 * its current fields into a new spec, so one builder can yield several specs. write and read share
 * one binary layout: fields in declaration order, each enum as its int ordinal and strings in
 * modified UTF-8. The two must therefore change together, and enum constants must keep their order
 * for stored data to stay readable.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Layout settings of a text layer: antialiasing, resolution, fitting, wrapping, the frame the text
 * flows in or along, its angle and the paragraph options.
 */
public class TextAttrSpec implements Writable, Serializable {

    /**
     * Antialiasing of glyph edges, with the image server's code.
     */
    public enum Antialias {
        NONE(0x00020000),
        SHARP(0x00020001),
        CRISP(0x00020002),
        STRONG(0x00020003),
        SMOOTH(0x00020004);

        /**
         * Kept with each constant but not part of the stream: write stores the constant's ordinal,
         * not this code.
         */
        public final int ippType;

        Antialias(int ippType) {
            this.ippType = ippType;
        }
    }

    /**
     * Text at a point, inside a shape, or along a path.
     */
    public enum FlowType {
        /**
         * Written by ordinal, so POINT, IN_PATH and ON_PATH are stored as 0, 1 and 2; inserting a
         * constant anywhere but the end shifts the meaning of data already stored.
         */
        POINT,
        IN_PATH,
        ON_PATH
    }

    @NotNull
    public final Antialias antialias;
    /**
     * Resolution of the text; a spec from a fresh Builder has 72.
     */
    public final double dpi;
    @NotNull
    public final TextFitModeEnum fitMode;
    @NotNull
    public final TextWrapModeEnum wrapMode;
    @NotNull
    public final FlowType flowType;
    /**
     * write sends this with writeUTF, which fails with UTFDataFormatException once its modified
     * UTF-8 form exceeds 65535 bytes; excludeShape has the same limit.
     */
    @NotNull
    public final String shape;
    @NotNull
    public final String excludeShape;
    /**
     * Taken as given to setTextAngle; a fresh Builder leaves it at 0, and write stores it as an
     * eight-byte double.
     */
    public final double textAngle;
    /**
     * This and the five flags below default to false in a fresh Builder, are written as one byte
     * each in declaration order, and are left out of toString.
     */
    public final boolean synthesizeFonts;
    public final boolean ignoreLeadingAndTrailingParagraphs;
    public final boolean allowVerticalAlignment;
    public final boolean allowCopyFitting;
    public final boolean applyXInsetMargin;
    public final boolean applyYInsetMargin;

    /**
     * Mutable and not synchronized. Each setter overwrites one field and returns this so calls
     * chain, and any field never set keeps the default assigned here.
     */
    public static class Builder implements Factory<TextAttrSpec> {
        private Antialias antialias = Antialias.SMOOTH;
        private double dpi = 72;
        private TextFitModeEnum fitMode = TextFitModeEnum.NONE;
        private TextWrapModeEnum wrapMode = TextWrapModeEnum.WRAP_ON_WORD;
        private FlowType flowType = FlowType.POINT;
        private String shape = "";
        private String excludeShape = "";
        private double textAngle;
        private boolean synthesizeFonts;
        private boolean ignoreLeadingAndTrailingParagraphs;
        private boolean allowVerticalAlignment;
        private boolean allowCopyFitting;
        private boolean applyXInsetMargin;
        private boolean applyYInsetMargin;

        /**
         * Takes every setting of src.
         */
        @NotNull
        public Builder init(@NotNull TextAttrSpec src) {
            antialias = src.antialias;
            dpi = src.dpi;
            fitMode = src.fitMode;
            wrapMode = src.wrapMode;
            flowType = src.flowType;
            shape = src.shape;
            excludeShape = src.excludeShape;
            textAngle = src.textAngle;
            synthesizeFonts = src.synthesizeFonts;
            ignoreLeadingAndTrailingParagraphs = src.ignoreLeadingAndTrailingParagraphs;
            allowVerticalAlignment = src.allowVerticalAlignment;
            allowCopyFitting = src.allowCopyFitting;
            applyXInsetMargin = src.applyXInsetMargin;
            applyYInsetMargin = src.applyYInsetMargin;
            return this;
        }

        @NotNull
        public Builder setAntialias(@NotNull Antialias antialias) {
            this.antialias = antialias;
            return this;
        }

        @NotNull
        public Builder setDpi(double dpi) {
            this.dpi = dpi;
            return this;
        }

        @NotNull
        public Builder setFitMode(@NotNull TextFitModeEnum fitMode) {
            this.fitMode = fitMode;
            return this;
        }

        @NotNull
        public Builder setWrapMode(@NotNull TextWrapModeEnum wrapMode) {
            this.wrapMode = wrapMode;
            return this;
        }

        @NotNull
        public Builder setFlowType(@NotNull FlowType flowType) {
            this.flowType = flowType;
            return this;
        }

        @NotNull
        public Builder setShape(@NotNull String shape) {
            this.shape = shape;
            return this;
        }

        @NotNull
        public Builder setExcludeShape(@NotNull String excludeShape) {
            this.excludeShape = excludeShape;
            return this;
        }

        @NotNull
        public Builder setTextAngle(double textAngle) {
            this.textAngle = textAngle;
            return this;
        }

        @NotNull
        public Builder setSynthesizeFonts(boolean synthesizeFonts) {
            this.synthesizeFonts = synthesizeFonts;
            return this;
        }

        @NotNull
        public Builder setIgnoreLeadingAndTrailingParagraphs(boolean ignoreLeadingAndTrailingParagraphs) {
            this.ignoreLeadingAndTrailingParagraphs = ignoreLeadingAndTrailingParagraphs;
            return this;
        }

        @NotNull
        public Builder setAllowVerticalAlignment(boolean allowVerticalAlignment) {
            this.allowVerticalAlignment = allowVerticalAlignment;
            return this;
        }

        @NotNull
        public Builder setAllowCopyFitting(boolean allowCopyFitting) {
            this.allowCopyFitting = allowCopyFitting;
            return this;
        }

        @NotNull
        public Builder setApplyXInsetMargin(boolean applyXInsetMargin) {
            this.applyXInsetMargin = applyXInsetMargin;
            return this;
        }

        @NotNull
        public Builder setApplyYInsetMargin(boolean applyYInsetMargin) {
            this.applyYInsetMargin = applyYInsetMargin;
            return this;
        }

        @Override
        @NotNull
        public TextAttrSpec getProduct() {
            return new TextAttrSpec(this);
        }
    }

    /**
     * Enums as int ordinals, the fields in declaration order.
     */
    @NotNull
    public static TextAttrSpec read(@NotNull DataInputStream input) throws IOException {
        // Reads exactly what write writes, in the same order, through a fresh builder. An ordinal
        // outside an enum's range throws ArrayIndexOutOfBoundsException rather than IOException,
        // and a stream that ends early throws EOFException. Example: an int 4, a double 72, then
        // ints 0, 1 and 0 give SMOOTH, 72 dpi, NONE, WRAP_ON_WORD and POINT.
        return new Builder()
                .setAntialias(Antialias.values()[input.readInt()])
                .setDpi(input.readDouble())
                .setFitMode(TextFitModeEnum.values()[input.readInt()])
                .setWrapMode(TextWrapModeEnum.values()[input.readInt()])
                .setFlowType(FlowType.values()[input.readInt()])
                .setShape(input.readUTF())
                .setExcludeShape(input.readUTF())
                .setTextAngle(input.readDouble())
                .setSynthesizeFonts(input.readBoolean())
                .setIgnoreLeadingAndTrailingParagraphs(input.readBoolean())
                .setAllowVerticalAlignment(input.readBoolean())
                .setAllowCopyFitting(input.readBoolean())
                .setApplyXInsetMargin(input.readBoolean())
                .setApplyYInsetMargin(input.readBoolean())
                .getProduct();
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        // The order of these writes must match the setter chain in read; each int takes four
        // bytes, each double eight and each boolean one.
        output.writeInt(antialias.ordinal());
        output.writeDouble(dpi);
        output.writeInt(fitMode.ordinal());
        output.writeInt(wrapMode.ordinal());
        output.writeInt(flowType.ordinal());
        output.writeUTF(shape);
        output.writeUTF(excludeShape);
        output.writeDouble(textAngle);
        output.writeBoolean(synthesizeFonts);
        output.writeBoolean(ignoreLeadingAndTrailingParagraphs);
        output.writeBoolean(allowVerticalAlignment);
        output.writeBoolean(allowCopyFitting);
        output.writeBoolean(applyXInsetMargin);
        output.writeBoolean(applyYInsetMargin);
    }

    @Override
    public String toString() {
        // Lists only the enums, resolution, shapes and angle, so two specs that differ only in a
        // flag print the same.
        return antialias + "," + dpi + "," + fitMode + "," + wrapMode + "," + flowType + ",shape=" + shape +
               ",exclude=" + excludeShape + ",angle=" + textAngle;
    }

    private TextAttrSpec(@NotNull Builder builder) {
        antialias = builder.antialias;
        dpi = builder.dpi;
        fitMode = builder.fitMode;
        wrapMode = builder.wrapMode;
        flowType = builder.flowType;
        shape = builder.shape;
        excludeShape = builder.excludeShape;
        textAngle = builder.textAngle;
        synthesizeFonts = builder.synthesizeFonts;
        ignoreLeadingAndTrailingParagraphs = builder.ignoreLeadingAndTrailingParagraphs;
        allowVerticalAlignment = builder.allowVerticalAlignment;
        allowCopyFitting = builder.allowCopyFitting;
        applyXInsetMargin = builder.applyXInsetMargin;
        applyYInsetMargin = builder.applyYInsetMargin;
    }
}
