/*
 * Holds an immutable color made of a color space, a component array trimmed to that space's
 * component count, and an alpha, with factories for common constants and for 0–255 integer input.
 * Builder is the mutable, XML-bound form: getBuilder copies a Color into one, and getProduct turns
 * it back into a Color. ColorXmlAdapter marshals and unmarshals by calling exactly that pair.
 * Binary read and write delegate to ColorSerializer.COLOR_SERIALIZER, and toHexString packs the
 * components into a hexadecimal string.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Writable;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

@XmlJavaTypeAdapter(type = Color.Builder.class, value = Color.ColorXmlAdapter.class)
public class Color implements Buildable<Color, Color.Builder>, Serializable, Writable {

    /**
     * The constructor keeps only the first numComps entries, so a GRAY constant built from this
     * array ends up with the single component [0].
     */
    private static final float[] BLACK3 = new float[]{0, 0, 0};

    private static final float[] WHITE3 = new float[]{1, 1, 1};

    private static final float[] GRAY3 = new float[]{0.5f, 0.5f, 0.5f};

    private static final float TRANSPARENT = 0;

    private static final float OPAQUE = 1;

    public static final Color GRAY_CLEAR = color(ColorSpaceEnum.GRAY, BLACK3, TRANSPARENT);

    public static final Color GRAY_BLACK = color(ColorSpaceEnum.GRAY, BLACK3, OPAQUE);

    public static final Color GRAY_WHITE = color(ColorSpaceEnum.GRAY, WHITE3, OPAQUE);

    public static final Color RGB_CLEAR = color(ColorSpaceEnum.RGB, BLACK3, TRANSPARENT);

    public static final Color RGB_GRAY50 = color(ColorSpaceEnum.RGB, GRAY3, OPAQUE);

    public static final Color RGB_BLACK = color(ColorSpaceEnum.RGB, BLACK3, OPAQUE);

    public static final Color RGB_WHITE = color(ColorSpaceEnum.RGB, WHITE3, OPAQUE);

    /**
     * The fourth component is set to 1 here; CMYK_CLEAR uses the same components as CMYK_BLACK and
     * differs only in having alpha 0.
     */
    public static final Color CMYK_CLEAR = color(ColorSpaceEnum.CMYK, ArrayUtil.floatArrayOf(0, 0, 0, 1), TRANSPARENT);

    public static final Color CMYK_BLACK = color(ColorSpaceEnum.CMYK, ArrayUtil.floatArrayOf(0, 0, 0, 1), OPAQUE);

    public static final Color CMYK_WHITE = color(ColorSpaceEnum.CMYK, ArrayUtil.floatArrayOf(0, 0, 0, 0), OPAQUE);

    /**
     * Refers to the same instance as RGB_CLEAR, so the two compare equal with ==.
     */
    public static final Color CLEAR = RGB_CLEAR;

    public float getAlpha() {
        return alpha;
    }

    @XmlType(name = "Color")
    public static class Builder implements Factory<Color> {

        /**
         * Stays RGB when the optional XML attribute is absent.
         */
        @XmlAttribute(required = false)
        @NotNull
        public ColorSpaceEnum colorSpace = ColorSpaceEnum.RGB;

        /**
         * getProduct needs at least colorSpace.numComps entries and drops any extra entries.
         */
        @XmlAttribute(required = true)
        @NotNull
        public float[] components = BLACK3;

        @XmlAttribute(required = false)
        public float alpha = OPAQUE;

        public Builder() {
        }

        /**
         * Arrays.copyOf gives the builder its own array, so edits to components cannot reach src.
         */
        public Builder(@NotNull Color src) {
            colorSpace = src.colorSpace;
            components = Arrays.copyOf(src.comps, colorSpace.numComps);
            alpha = src.alpha;
        }

        @Override
        @NotNull
        public Color getProduct() {
            return color(colorSpace, components, alpha);
        }

    }

    /**
     * Builds a new Color; the constructor copies comps, so the result shares no array with color.
     */
    public static Color modifyAlpha(Color color, float alpha) {
        return color(color.colorSpace, color.comps, alpha);
    }

    /**
     * Takes 0–255 values; for example (255, 128, 0) becomes components 1.0, about 0.502 and 0.0,
     * with alpha 1.
     */
    public static Color color(int red, int green, int blue) {
        return color(ColorSpaceEnum.RGB, normalize(red, green, blue), 1);
    }

    public static Color color(int gray) {
        return color(ColorSpaceEnum.GRAY, normalize(gray), 1);
    }

    public static Color color(@NotNull ColorSpaceEnum colorSpace, @NotNull float[] comps, float alpha) {
        return new Color(colorSpace, comps, alpha);
    }

    /**
     * Divides each value by 255f with no clamping, so 510 yields 2.0.
     */
    private static float[] normalize(int... comps) {
        float[] result = new float[comps.length];
        for (int i = 0; i < comps.length; i++) {
            result[i] = comps[i] / 255f;
        }
        return result;
    }

    public static Color read(DataInputStream dataInputStream) throws IOException {
        return ColorSerializer.COLOR_SERIALIZER.load(dataInputStream);
    }

    @NotNull
    private final float[] comps;

    private final float alpha;

    @NotNull
    private final ColorSpaceEnum colorSpace;

    /**
     * Arrays.copyOf drops components beyond numComps; with assertions disabled, a short array is
     * padded with zeros instead.
     */
    private Color(@NotNull ColorSpaceEnum colorSpace, @NotNull float[] comps, float alpha) {
        int numComps = colorSpace.numComps;
        assert comps.length >= numComps :
                Arrays.toString(comps) + ": invalid component number. " + colorSpace + " requires at least" + colorSpace.numComps + " components";
        this.colorSpace = colorSpace;
        this.comps = Arrays.copyOf(comps, numComps);
        this.alpha = alpha;
    }

    @NotNull
    public ColorSpaceEnum getColorSpace() {
        return colorSpace;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Color)) {
            return false;
        }

        Color color = (Color) obj;

        // Float.compare treats two NaN alphas as equal and tells 0.0 apart from -0.0.
        if (Float.compare(color.alpha, alpha) != 0) {
            return false;
        }
        if (colorSpace != color.colorSpace) {
            return false;
        }
        return Arrays.equals(comps, color.comps);
    }

    @Override
    public int hashCode() {
        int result = colorSpace.hashCode();
        result = 31 * result + Arrays.hashCode(comps);
        // Both +0.0 and -0.0 hash to 0 here, while every other alpha contributes its bit pattern.
        result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        // Produces the space, then each component, then alpha, all separated by colons.
        StringBuilder sb = new StringBuilder();
        sb.append(colorSpace).append(':');
        for (float comp : comps) {
            sb.append(comp).append(':');
        }
        sb.append(alpha);
        return sb.toString();
    }

    @NotNull
    @Override
    public Builder getBuilder() {
        return new Builder(this);
    }


    /**
     * Lets JAXB treat a Color as its Builder, converting through getBuilder and getProduct.
     */
    public static class ColorXmlAdapter extends NullSafeXmlAdapter<Builder, Color> {
        public ColorXmlAdapter() {
            super(Builder.class, Color.class);
        }

        @NotNull
        @Override
        public Color doUnmarshal(@NotNull Builder v) {
            return v.getProduct();
        }

        @NotNull
        @Override
        public Builder doMarshal(@NotNull Color v) {
            return v.getBuilder();
        }
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        ColorSerializer.COLOR_SERIALIZER.store(this, output);
    }

    /**
     * The valid index range is 0..numComps-1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getComp(int index) {
        return this.comps[index];
    }
    
    public String toHexString() {
        return toHexString(true);
    }

    public String toHexStringNoAlpha() {
        return toHexString(false);
    }

    /**
     * Shifts each rounded component into its own byte. For example, RGB (1, 0.5, 0) gives 255,
     * 128, 0, so colorVal is 0xff8000; with alpha 1 the result is 0xff8000ff.
     */
    private String toHexString(boolean showAlpha) {
        int colorVal = 0;
        for (float comp : comps) {
            colorVal <<= 8;
            colorVal |= Math.round(comp*255);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Pads to two hex digits per component. Integer.toHexString reads the int as unsigned, so
        // a CMYK value whose first byte is above 0x7f still prints as eight digits.
        padZeroLeft(sb, colorVal, comps.length*2);
        if (showAlpha) {
            padZeroLeft(sb, Math.round(alpha * 255), 2);
        }
        // The trailing 'k' marks a CMYK value, whose hex string would otherwise look like a
        // four-byte RGB value.
        if (colorSpace==ColorSpaceEnum.CMYK) {
            sb.append('k');
        }

        return sb.toString();
        
    }

    /**
     * Pads with zeros only: value 0xf with numChar 2 gives "0f", and a string longer than numChar
     * is appended whole.
     */
    private static void padZeroLeft(StringBuilder sb, int value, int numChar) {
        String hexString = Integer.toHexString(value);
        for (int i = hexString.length(); i < numChar; i++) {
            sb.append('0');
        }
        sb.append(hexString);
    }

}
