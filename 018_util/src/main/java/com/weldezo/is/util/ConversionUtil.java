package com.weldezo.is.util;

public final class ConversionUtil {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    private ConversionUtil() {
    }
}
