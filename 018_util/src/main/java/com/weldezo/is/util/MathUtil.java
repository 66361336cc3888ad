package com.weldezo.is.util;

/**
 * Arithmetic helpers.
 */
public final class MathUtil {

    /**
     * The smallest of at least one value.
     */
    public static double min(double... values) {
        double result = values[0];
        for (double value : values) {
            result = Math.min(result, value);
        }
        return result;
    }

    private MathUtil() {
    }
}
