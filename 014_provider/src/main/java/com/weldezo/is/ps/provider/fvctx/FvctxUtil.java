/*
 * Removes frames with no content from an image set, descending into braced or parenthesized
 * sub-sets. It also offers the bracket test and strip that this walk depends on.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetItem;
import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.Converter;

import org.jetbrains.annotations.NotNull;

public class FvctxUtil {
    private static Converter<String, ImageSet> imageSetConverter = ImageSetConverter.imageSetConverter();

    /**
     * Public and mutable. When false, filterEmptyFrames returns its input unchanged.
     */
    public static boolean removeEmptyFrames = true;

    static ImageSet filterEmptyFrames(ImageSet src) {
        if (removeEmptyFrames) {
            // Starts true, so items that come before the first comma-separated item are kept.
            boolean validFrame = true;
            ImageSet.Builder result = new ImageSet.Builder();
            for (ImageSetItem item : src.items) {
                // A comma-separated item starts a new frame and decides validFrame. Items with any
                // other separator belong to the current frame and are kept only while it is valid.
                if (item.separator == ',') {
                    if (item.asset == null) {
                        validFrame = true;
                        result.items.add(item);
                    } else {
                        String ass = item.asset;
                        // The inner text is parsed, filtered recursively and written back. If
                        // nothing survives, the whole frame is dropped along with its trailing
                        // items.
                        if (hasBraces(item.asset)) {
                            ImageSet parsed = imageSetConverter.convert(stripBraces(ass));
                            ImageSet filtered = filterEmptyFrames(parsed);
                            ass = imageSetConverter.revert(filtered);
                            if (!ass.isEmpty()) {
                                ImageSetItem.Builder builder = new ImageSetItem.Builder(item);
                                // Re-wraps the result with the same kind of bracket. hasBraces has
                                // already required the first character to be a brace or
                                // parenthesis.
                                if (item.asset.charAt(0) == '{') {
                                    builder.asset = "{" + ass + "}";
                                } else if (item.asset.charAt(0) == '(') {
                                    builder.asset = "(" + ass + ")";
                                } else {
                                    throw new AssertionError("Unexpected character in item: " + item.asset);
                                }
                                validFrame = true;
                                result.items.add(builder.getProduct());
                            } else {
                                validFrame = false;
                            }
                        } else if (!ass.isEmpty()) {
                            validFrame = true;
                            result.items.add(item);
                        } else {
                            validFrame = false;
                        }
                    }
                } else {
                    if (validFrame) {
                        result.items.add(item);
                    }
                }
            }
            return result.getProduct();
        } else {
            return src;
        }
    }

    public static boolean hasBraces(@NotNull String value) {
        if (value.isEmpty()) {
            return false;
        }
        // For example, "{a}" and "(a)" pass, while "{a)" fails. A lone "{" also fails, because its
        // last character is not "}".
        boolean hasBraces = value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}';
        boolean hasParen = value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')';
        return hasBraces || hasParen;
    }

    public static String stripBraces(@NotNull String value) {
        // The assertion runs only when assertions are enabled. Otherwise the first and last
        // characters are removed whatever they are.
        assert hasBraces(value) : "Value '" + value + "' should be surrounded by braces";
        return value.substring(1, value.length() - 1);
    }

    private FvctxUtil() {
    }
}
