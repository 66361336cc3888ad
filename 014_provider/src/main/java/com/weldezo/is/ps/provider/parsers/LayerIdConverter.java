/*
 * Converts a layer= modifier value into a LayerSpec and back. convert splits the text on commas
 * and accepts either one token (an id) or two (an id plus a name). parseFirstToken turns the id
 * into an Integer when it parses as one and otherwise hands it to the string parser. Each rule
 * failure is raised as a ParsingException and rethrown as a ConversionException.
 */
package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.ps.provider.defs.LayerSpec;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.StringParser;

import java.util.StringTokenizer;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public class LayerIdConverter extends Converter<String,LayerSpec> {

    public static Converter<String,LayerSpec> layerIdConverter() {
        return INSTANCE;
    }

    public @Override @NotNull LayerSpec convert(final @NotNull String value) throws ConversionException {
        try {
            // StringTokenizer skips empty tokens, so "" and "," both count zero tokens and ",3"
            // counts one.
            final StringTokenizer tokenizer = new StringTokenizer(value, ",");

            if (value.contains("$")) {
                throw new ParsingException(4, "'$' character is not supported in layer= modifier", null);
            }

            if (tokenizer.countTokens() == 0) {
                throw new ParsingException(4, "layer= must not be empty", null);
            }

            if (tokenizer.countTokens() == 1) {
                //just layerSpecId specified
                final Object layerId = parseFirstToken(tokenizer);
                return new LayerSpec(layerId, null);

            }

            if (tokenizer.countTokens() == 2) {
                //layerSpecId and name are specified
                final Object layerId = parseFirstToken(tokenizer);
                // For example, "3,Background" and "comp,Final" pass, while "top,Final" fails
                // because the id is neither an integer nor comp.
                if (layerId instanceof Integer || ((String) layerId).equalsIgnoreCase("COMP")) {
                    final String layerName = StringParser.stringParser().parse(tokenizer.nextToken());
                    // parseInt is used only as a test. The ParsingException thrown inside the try
                    // is not caught by the NumberFormatException handler, so a name such as "7" in
                    // "3,7" is rejected, while a non-numeric name makes parseInt throw and falls
                    // through.
                    try {
                        Integer.parseInt(layerName);
                        throw new ParsingException(4, "layer name must not be an integer", null);
                    }
                    catch (NumberFormatException ignore) {
                    }

                    if (layerName.isEmpty()) {
                        throw new ParsingException(4, "layer name must not be empty", null);
                    }

                    return new LayerSpec(layerId, layerName);
                }
                else {
                    throw new ParsingException(4, "layer id must be integer or comp", null);
                }
            }

            throw new ParsingException(4, "layer= contains more than 2 tokens", null);
        }
        catch (final ParsingException e) {
            throw new ConversionException(e);
        }
    }

    /**
     * Tokens that parse as integers go to the non-negative integer parser, so "12" yields Integer
     * 12; any other token, such as "comp", goes to the string parser.
     */
    private static Object parseFirstToken(final StringTokenizer tokenizer) throws ParsingException {
        final String layerNumberStr = tokenizer.nextToken();
        try {
            Integer.parseInt(layerNumberStr);
            return IntegerParser.NONNEGATIVE.parse(layerNumberStr);
        }
        catch (NumberFormatException ignored) {}
        return StringParser.stringParser().parse(layerNumberStr);
    }

    public @Override @NotNull String revert(final @NotNull LayerSpec src) throws ConversionException {
        return src.toString();
    }

    /**
     * Public and shared; this is also the instance that layerIdConverter returns.
     */
    public static final LayerIdConverter INSTANCE = new LayerIdConverter();

    private LayerIdConverter() {
        super(String.class,LayerSpec.class);
    }
}
