package com.weldezo.is.util;

/**
 * A typed constant with an ordinal, for the constant classes that predate java.lang.Enum.
 */
public interface Enum {

    int ordinal();
}
