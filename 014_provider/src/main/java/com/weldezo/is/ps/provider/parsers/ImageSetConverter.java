package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * An image set as text: asset ids, each after its separator (',', ';' or ':'; the first one has
 * none); an empty one stays (a media set entry "asset;;type" has no swatch). A set in braces or
 * parentheses, "{a,b}", is one asset, separators and all.
 */
public class ImageSetConverter extends Converter<String, ImageSet> {

    private static final ImageSetConverter CONVERTER = new ImageSetConverter();
    private static final Parser<ImageSet> PARSER = ParserUtil.parser(CONVERTER);

    @NotNull
    public static Converter<String, ImageSet> imageSetConverter() {
        return CONVERTER;
    }

    @NotNull
    public static Parser<ImageSet> imageSetParser() {
        return PARSER;
    }

    @Override
    @NotNull
    public ImageSet convert(@NotNull String src) throws ConversionException {
        ImageSet.Builder result = new ImageSet.Builder();
        if (src.trim().isEmpty()) {
            return result.getProduct();
        }
        char separator = ',';
        int start = 0;
        int depth = 0;
        for (int i = 0; i <= src.length(); i++) {
            final char c = i == src.length() ? 0 : src.charAt(i);
            if (c == '{' || c == '(') {
                depth++;
            } else if ((c == '}' || c == ')') && depth > 0) {
                depth--;
            }
            if (i == src.length() || depth == 0 && (c == ',' || c == ';' || c == ':')) {
                // the first item always takes ','
                result.addAsset(result.items.isEmpty() ? ',' : separator, src.substring(start, i).trim());
                if (i < src.length()) {
                    separator = src.charAt(i);
                }
                start = i + 1;
            }
        }
        return result.getProduct();
    }

    @Override
    @NotNull
    public String revert(@NotNull ImageSet src) throws ConversionException {
        return src.generateString();
    }

    private ImageSetConverter() {
        super(String.class, ImageSet.class);
    }
}
