package com.weldezo.is.sleng;

/**
 * How merged pixels combine. Written by ordinal.
 */
public enum BlendModeEnum {
    NORM,
    MULTIPLY
}
