package com.weldezo.is.sleng.ir;

/**
 * How a material's texture is aligned on an object. Catalog text is the name or the ordinal.
 */
public enum MaterialAlignEnum {
    CENTER,
    CONTINUOUS,
    RANDOM,
    CUSTOM1,
    CUSTOM2,
    CUSTOM3,
    CUSTOM4
}
