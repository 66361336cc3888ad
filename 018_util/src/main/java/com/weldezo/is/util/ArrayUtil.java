/*
 * Static helpers that build typed arrays from collections and maps through ClassUtil.newArray,
 * copy byte arrays, and hand varargs back as arrays. The private constructor keeps the class from
 * being instantiated.
 */
package com.weldezo.is.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Array factories, copies and conversions.
 */
public final class ArrayUtil {

    /**
     * Two lower-case hex digits per byte.
     */
    @NotNull
    public static String toHexString(@NotNull byte[] bytes) {
        // Capacity is two characters per byte, so a 3-byte input reserves 6.
        final StringBuilder result = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            result.append(StringUtil.toHexString(b));
        }
        return result.toString();
    }

    @NotNull
    public static <T> T[] toArray(@NotNull Class<T> componentType, @NotNull Collection<? extends T> src) {
        // Passing an array of exactly size elements lets toArray fill it in place, and gives it
        // componentType as its runtime type rather than Object.
        return src.toArray(ClassUtil.newArray(componentType, src.size()));
    }

    @NotNull
    public static <T> T[] array(@NotNull Class<T> componentType, @NotNull Collection<? extends T> src) {
        return toArray(componentType, src);
    }

    /**
     * Each entry of the map converted; the array's type is the converter's target class.
     */
    @NotNull
    public static <K, V, T> T[] array(@NotNull Map<K, V> src, @NotNull OneWayConverter<Map.Entry<K, V>, T> converter)
            throws ConversionException {
        // The array is sized from the map and filled in entry-set iteration order. A
        // ConversionException from convert stops the loop and propagates.
        final T[] result = ClassUtil.newArray(converter.toClass, src.size());
        int i = 0;
        for (Map.Entry<K, V> entry : src.entrySet()) {
            result[i++] = converter.convert(entry);
        }
        return result;
    }

    @NotNull
    public static byte[] copy(@NotNull byte[] src) {
        return src.clone();
    }

    @NotNull
    public static byte[] byteArrayOf(@NotNull byte... values) {
        // The array Java built for the varargs is returned as is, so a caller that passes its own
        // array gets that same array, not a copy.
        return values;
    }

    @NotNull
    public static float[] floatArrayOf(@NotNull float... values) {
        return values;
    }

    private ArrayUtil() {
    }
}
