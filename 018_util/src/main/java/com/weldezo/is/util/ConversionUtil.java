/*
 * Static conversions between numeric widths and between the project's geometry types and java.awt
 * ones. The range checks throw ArithmeticException instead of truncating.
 */
package com.weldezo.is.util;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Casts and numeric conversions; the narrowing ones fail rather than wrap around.
 */
public final class ConversionUtil {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        // Unchecked, so a wrong type only fails later, where the result is used as T.
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T unsafeCast(Object value) {
        return (T) value;
    }

    public static int toInt(long value) {
        // 2147483648L throws here, where a plain cast would give -2147483648.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new ArithmeticException("Not an int: " + value);
        }
        return (int) value;
    }

    public static byte toByte(int value) {
        // 127 and -128 pass, while 128 throws.
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new ArithmeticException("Not a byte: " + value);
        }
        return (byte) value;
    }

    public static int roundToInt(double value) {
        // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. Results outside the int
        // range throw in toInt.
        return toInt(Math.round(value));
    }

    public static int ceilToInt(double value) {
        // Ceiling first, so 1.2 gives 2. A double beyond the long range saturates in the cast and
        // then fails in toInt.
        return toInt((long) Math.ceil(value));
    }

    @NotNull
    public static Rectangle toRectangle(@NotNull RectInt rect) {
        return new Rectangle(rect.x, rect.y, rect.width, rect.height);
    }

    @NotNull
    public static Rectangle2D.Double toRectangleDouble(@NotNull Rect rect) {
        return new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height);
    }

    @Nullable
    public static Point2D.Double toNullablePointDouble(@Nullable Location location) {
        // Null maps to null, so callers need no check of their own.
        return location == null ? null : new Point2D.Double(location.x, location.y);
    }

    private ConversionUtil() {
    }
}
