package com.weldezo.is.sleng;

/**
 * How text is fitted into its frame. The ordinal is sent to the image server.
 */
public enum TextFitModeEnum {
    NONE,
    SHRINK_TO_FIT
}
