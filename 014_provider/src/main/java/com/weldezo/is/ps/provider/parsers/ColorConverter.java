/*
 * Converts color argument text into Color values and back. convert normalizes the text by trimming
 * it, upper-casing it and dropping one trailing S. parseColorValue then reads an optional last
 * letter R, G or K that fixes the component count at 3, 1 or 4; without that letter,
 * parseUnspecified infers the count from the digits. Both paths end in hex or decimal readers that
 * scale every component to the 0-1 range through toFloat and then choose a color space. A single
 * private instance backs both the converter and the Parser built from it.
 */
package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParamAccess;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.access.ListParamAccess;
import com.weldezo.is.util.text.parsers.IntegerParser;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Parses color argument.
 *
 */
public class ColorConverter extends Converter<String,Color> {

    /**
     * Returns the one shared converter; the constructor is private, so this method and colorParser
     * are the only ways to reach an instance.
     */
    public static @NotNull Converter<String,Color> colorConverter() {
        return CONVERTER_INSTANCE;
    }

    public static @NotNull Parser<Color> colorParser() {
        return PARSER_INSTANCE;
    }

    public @Override @NotNull Color convert(@NotNull final String src) throws ConversionException {
        String v = src.trim().toUpperCase();
        if (v.endsWith("S")) {
            v = stripLastChar(v);
        }

        // A value that is empty after trimming and stripping, such as "s", is rejected here,
        // because parseColorValue would otherwise call charAt(-1) and throw
        // StringIndexOutOfBoundsException instead of a ParsingException.
        if (v.length() > 0) {
            try {
                return parseColorValue(v);
            }
            catch (final ParsingException e) {
                // Wraps the failure in a ConversionException and keeps the caller's untouched src
                // text in the message, not the normalized copy.
                throw new ConversionException(new ParsingException(4, "Invalid color value: " + src, e));
            }
        }
        else {
            throw new ConversionException(new ParsingException(4, src, null));
        }
    }

    public @Override @NotNull String revert(final @NotNull Color src) throws ConversionException {
        return src.toHexString();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final Converter<String,Color> CONVERTER_INSTANCE = new ColorConverter();
    /**
     * This field is declared after CONVERTER_INSTANCE because static fields initialize in text
     * order; if the two were swapped, ParserUtil.parser would receive null.
     */
    private static final Parser<Color> PARSER_INSTANCE = ParserUtil.parser(CONVERTER_INSTANCE);

    private static String stripLastChar(String value) {
        return value.substring(0, value.length() - 1);
    }

    private Color parseColorValue(final String v) throws ParsingException {
        // Example: "00ff00ffk" becomes "00FF00FFK", and the K branch passes "00FF00FF" with 4
        // components, which is read as four hex pairs in CMYK with alpha 1.
        switch (v.charAt(v.length() - 1)) {
            case 'R': return parseSpecified(stripLastChar(v),3);
            case 'G': return parseSpecified(stripLastChar(v),1);
            case 'K': return parseSpecified(stripLastChar(v),4);
            default:  return parseUnspecified(v);
        }
    }

    /**
     * Without a suffix, a 0X prefix forces hex, a comma forces decimal, and otherwise six or more
     * characters mean hex. For example, "FF0000" gives opaque RGB (1,0,0), while "50" is read as
     * one decimal gray of 0.5.
     */
    private Color parseUnspecified(final String value) throws ParsingException {
        if (value.startsWith("0X")) {
            return parseHex(value.substring(2));
        }
        else {
            if (value.indexOf(',') != -1) {
                return parseDec(value);   // comma-separated decimal components
            }
            else {
                return value.length() >= 6 ? parseHex(value) : parseDec(value);
            }
        }
    }

    private Color parseSpecified(final String value, final int numComps) throws ParsingException {
        if (value.startsWith("0X")) {
            return parseHex(value.substring(2),numComps);
        }
        else {
            //noinspection ConstantConditions
            return (value.indexOf(',') != -1) || (numComps == 1) ?
                    parseDec(value,numComps) : parseHex(value,numComps);
        }
    }

    /**
     * Each pair of hex digits is one component out of 255, and the pair count picks the space: 1
     * gray, 2 gray plus alpha, 3 RGB, 4 RGB plus alpha. For example, "FF000080" gives RGB (1,0,0)
     * with alpha 128/255 ≈ 0.502. A bare "0X" leaves zero pairs and reaches the default branch. A
     * fifth pair writes comps[4], and the resulting ArrayIndexOutOfBoundsException is turned into
     * a ParsingException.
     */
    private Color parseHex(final String value) throws ParsingException {
        if (value.length() % 2 != 0) {
            throw new ParsingException(7, "Not enough hex digits: " + value, null);
        }
        final float[] comps = new float[4];   // at most 4 comps
        try {
            int compCount = 0;
            while (2*compCount < value.length()) {
                comps[compCount] = toFloat(Integer.parseInt(value.substring(2*compCount,2*compCount+2),16),255);
                ++compCount;
            }
            switch (compCount) {
                case 1:  return Color.color(ColorSpaceEnum.GRAY,comps,1);
                case 2:  return Color.color(ColorSpaceEnum.GRAY,comps,comps[1]);
                case 3:  return Color.color(ColorSpaceEnum.RGB,comps,1);
                case 4:  return Color.color(ColorSpaceEnum.RGB,comps,comps[3]);
                default: throw new ParsingException(4,value,null);
            }
        }
        catch (NumberFormatException e) { throw new ParsingException(4,value,e); }
        // more than 4 components overflows the comps array
        catch (ArrayIndexOutOfBoundsException e) { throw new ParsingException(9,value,e); }
    }

    /**
     * Reads exactly numComps pairs and then one optional alpha pair. Too few digits, or a lone
     * trailing digit as in "FF0000F" with 3 components, make substring throw, and that exception
     * is mapped to a ParsingException.
     */
    private Color parseHex(final String value, final int numComps) throws ParsingException {
        try {
            final float[] comps = new float[numComps];
            for (int i = 0; i < numComps; ++i) {
                comps[i] = toFloat(Integer.parseInt(value.substring(2*i,2*i+2),16),255);
            }
            float alpha = 1f;
            if (value.length() > numComps*2) {
                alpha = toFloat(Integer.parseInt(value.substring(2*numComps,2*numComps+2),16),255);
            }
            // build the color
            return Color.color(getColorSpace(numComps),comps,alpha);
        }
        catch (NumberFormatException e) { throw new ParsingException(4,value,e); }
        catch (StringIndexOutOfBoundsException e) { throw new ParsingException(7,value,e); }
    }

    /**
     * Reads the positional entries "0" to "3" while they are present, and the count found sets the
     * scale: 3 or 4 components are out of 255, 1 or 2 are out of 100. For example, "255,128,0"
     * gives opaque RGB (1, ≈0.502, 0), and "50,20" gives gray 0.5 with alpha 0.2.
     */
    private Color parseDec(final String value) throws ParsingException {
        // parse
        final float[] comps = new float[4];   // at most 4 comps
        final ParamAccess list = new ListParamAccess(value);
        try {
            int compCount = 0;
            while (compCount < 4 && list.contains(String.valueOf(compCount))) {
                comps[compCount] = list.getCustom(String.valueOf(compCount),IntegerParser.DEFAULT);
                compCount++;
            }
            // scale the comps to 0-1 range
            final float maxValue = (compCount == 4) || (compCount == 3) ? 255f : 100f;
            for (int i = 0; i < compCount; ++i) {
                comps[i] = toFloat(comps[i],maxValue);
            }

            // build color
            switch (compCount) {
                case 1:
                    return Color.color(ColorSpaceEnum.GRAY,comps,1);
                case 2:
                    return Color.color(ColorSpaceEnum.GRAY,comps,comps[1]);
                case 3:
                    return Color.color(ColorSpaceEnum.RGB,comps,1);
                case 4:
                    return Color.color(ColorSpaceEnum.RGB,comps,comps[3]);
                default:
                    throw new ParsingException(4,value,null);
            }
        }
        catch (ParameterException e) { throw new ParsingException(4,value,e); }
    }

    /**
     * Every one of the numComps positional entries must be present. RGB uses the 0-255 scale,
     * while gray and CMYK use 0-100. The alpha is read under the key "alpha" and scaled by the
     * same maximum.
     */
    private Color parseDec(final String value, final int numComps) throws ParsingException {
        final int maxValue = (numComps == 3 ? 255 : 100);

        try {
            final float[] comps = new float[numComps];
            final ParamAccess list = new ListParamAccess(value);
            for (int i = 0; i < numComps; ++i) {
                comps[i] = toFloat(list.getAsInt(String.valueOf(i)),maxValue);
            }
            final float alpha = toFloat(list.getAsInt("alpha",maxValue),maxValue);
            return Color.color(getColorSpace(numComps),comps,alpha);
        }
        catch (ParameterException e) { throw new ParsingException(4,value,e); }
    }

    /**
     * Rejects values outside 0..maxValue before dividing. For example, 300 with a maximum of 255
     * fails, while 128 gives ≈0.502.
     */
    private float toFloat(float value, final float maxValue) throws ParsingException {
        if ((value < 0) || (value > maxValue)) {
            throw new ParsingException(6,String.valueOf(value),null);
        }
        else {
            return value / maxValue;
        }
    }

    /**
     * Inside this class the only callers pass 1, 3 or 4 (from the suffixes G, R and K), so the
     * default branch is not reached from here.
     */
    private ColorSpaceEnum getColorSpace(final int numComps) {
        switch (numComps) {
            case 1: return ColorSpaceEnum.GRAY;
            case 3: return ColorSpaceEnum.RGB;
            case 4: return ColorSpaceEnum.CMYK;
            default: throw new AssertionError(numComps);
        }
    }

    private ColorConverter() {
        super(String.class,Color.class);
    }

}
