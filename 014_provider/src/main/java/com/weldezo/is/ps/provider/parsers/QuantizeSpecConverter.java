/*
 * Converts the quantizeColor argument between text and QuantizeSpec. The text is a comma list of
 * palette type, dither mode and color count, followed by any number of six-digit hex RGB colors.
 * Fields can be left off from the right, and convert returns the built spec as soon as the list
 * runs out. Listed colors are packed three bytes each into a QuantizeColorSet, and revert writes
 * the fields back in the same order, lowercased.
 */
package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.sleng.QuantizeColorDitherEnum;
import com.weldezo.is.sleng.QuantizeColorPaletteTypeEnum;
import com.weldezo.is.sleng.QuantizeColorSet;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.EnumParser;
import com.weldezo.is.util.text.parsers.IntegerParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.collections.primitives.ArrayByteList;
import org.apache.commons.collections.primitives.ByteList;
import org.jetbrains.annotations.NotNull;

/**
 * Parses quantizeColor argument.
 *
 */
public class QuantizeSpecConverter extends Converter<String,QuantizeSpec> {

    public static Converter<String,QuantizeSpec> quantizeConverter() {
        return CONVERTER_INSTANCE;
    }

    public static Parser<QuantizeSpec> quantizeParser() {
        return PARSER_INSTANCE;
    }

    public @Override @NotNull QuantizeSpec convert(final @NotNull String value) throws ConversionException {
        try {
            // String.split drops trailing empty strings, so "a,b," yields two elements. Element 0
            // always exists, even for empty input, so the palette parser is always called.
            final String[] elements = value.split(",");

            QuantizeSpec.Builder builder = QuantizeSpec.builder();
            builder.setPaletteType(PALETTE_TYPE_PARSER.parse(elements[0]));
            // Each early return leaves the later fields unset on the builder, so palette type,
            // dither and count are only ever set in that order.
            if (elements.length < 2) {
                return builder.getProduct();
            }

            builder.setDither(DITHER_PARSER.parse(elements[1]));
            if (elements.length < 3) {
                return builder.getProduct();
            }

            builder.setColorCount(COLOR_COUNT_PARSER.parse(elements[2]));
            if (elements.length < 4) {
                return builder.getProduct();
            }

            // Each remaining element is trimmed and read as one color, so "p,d,16,FF8000, 0000FF"
            // yields two table entries.
            final List<Integer> quantizationTable = new ArrayList<Integer>(elements.length - 3);
            for (int i = 3; i < elements.length; ++i) {
                quantizationTable.add(parseColorValue(elements[i].trim()));
            }

            final QuantizeColorSet colorSet = new QuantizeColorSet(toByteArray(quantizationTable));
            builder.setQuantizationTable(colorSet);
            return builder.getProduct();
        }
        catch (final ParsingException e) {
            // The message combines the full input value with the inner parser's message, and the
            // inner exception is kept as the cause.
            throw new ConversionException(new ParsingException(4,
                                                               "Error parsing quantize color: " + value + ": " + e.getMessage(),
                                                               e));
        }
    }

    public @Override @NotNull String revert(final @NotNull QuantizeSpec src) {
        final StringBuilder builder = new StringBuilder().append(src.paletteType).append(',').append(src.dither);
        // The color count is written only when it is above zero, and the table is written only
        // after it, matching convert, which reads a table only once a count is present.
        if (src.colorCount > 0) {
            assert (src.colorCount >= 1) && (src.colorCount <= 256) : src.colorCount;
            builder.append(',').append(src.colorCount);

            if (src.quantizeTable.length() > 0) {
                builder.append(',').append(src.quantizeTable);
            }
        }
        else {
            assert (src.quantizeTable.length() == 0);
        }
        // The whole output is lowercased, including the enum names and any hex color text.
        return builder.toString().toLowerCase();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final QuantizeSpecConverter CONVERTER_INSTANCE = new QuantizeSpecConverter();
    /**
     * This field is declared after CONVERTER_INSTANCE so the static initializer wraps an already
     * built instance rather than null.
     */
    private static final Parser<QuantizeSpec> PARSER_INSTANCE = ParserUtil.parser(CONVERTER_INSTANCE);
    private static final Parser<QuantizeColorPaletteTypeEnum> PALETTE_TYPE_PARSER =
            ParserUtil.trimFilter(EnumParser.enumParser(QuantizeColorPaletteTypeEnum.class,false,
                                                        QuantizeColorPaletteTypeEnum.VALUE_MAP));
    private static final Parser<QuantizeColorDitherEnum> DITHER_PARSER =
            ParserUtil.trimFilter(EnumParser.enumParser(QuantizeColorDitherEnum.class, false,
                                                        QuantizeColorDitherEnum.VALUE_MAP));
    private static final Parser<Integer> COLOR_COUNT_PARSER =
            ParserUtil.trimFilter(IntegerParser.integerParser(2,256));

    private QuantizeSpecConverter() {
        super(String.class,QuantizeSpec.class);
    }

    /**
     * Splits each color into R, G, B bytes. For example, 0xFF8000 gives (0xFF8000 & 0xFF0000) >>
     * 16 = 0xFF, then 0x80, then 0x00, so n colors produce 3n bytes.
     */
    private static byte[] toByteArray(final List<Integer> colors) {
        final ByteList list = new ArrayByteList(colors.size() * 3);
        for (final int color : colors) {
            list.add((byte) ((color & 0xff0000) >> 16));
            list.add((byte) ((color & 0xff00) >> 8));
            list.add((byte) (color & 0xff));
        }
        return list.toArray();
    }

    /**
     * The length check comes first, and the range check then catches signed input: parseInt with
     * radix 16 accepts a sign, so "-00001" has six characters but parses to -1, which is rejected.
     */
    private static @NotNull Integer parseColorValue(@NotNull final String value) throws ParsingException {
        try {
            if (value.length() != 6) {
                throw new ParsingException(4, "Invalid color value (ust be hex6): " + value, null);
            }

            int result = Integer.parseInt(value, 16);
            if ((result < 0) || (result > 0x00FFFFFF)) {
                throw new ParsingException(6, value, null);
            }

            return result;
        }
        catch (NumberFormatException e) {
            throw new ParsingException(4, e.getMessage(), e);
        }
    }


}
