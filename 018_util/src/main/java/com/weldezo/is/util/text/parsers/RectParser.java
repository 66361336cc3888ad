/*
 * Splits "x,y,width,height" at commas and parses each trimmed part as an int. The rectangle is
 * built only after all four parts parse.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * Parses "x,y,width,height" (integers, width and height not negative) into a Rectangle.
 */
public class RectParser implements Parser<Rectangle> {

    public static final Parser<Rectangle> RECT_PARSER = new RectParser();

    @Override
    @NotNull
    public Rectangle parse(@NotNull String value) throws ParsingException {
        // The -1 limit keeps trailing empty parts, so "1,2,3," has four parts; its empty height
        // then fails in IntegerParser with code 4, not as a count error.
        final String[] parts = value.split(",", -1);
        if (parts.length != 4) {
            throw new ParsingException(4, "A rectangle needs x,y,width,height: " + value, null);
        }
        final int x = IntegerParser.DEFAULT.parse(parts[0].trim());
        final int y = IntegerParser.DEFAULT.parse(parts[1].trim());
        // Negative width or height gives code 6. Position may be negative.
        final int width = IntegerParser.NONNEGATIVE.parse(parts[2].trim());
        final int height = IntegerParser.NONNEGATIVE.parse(parts[3].trim());
        return new Rectangle(x, y, width, height);
    }

    private RectParser() {
    }
}
