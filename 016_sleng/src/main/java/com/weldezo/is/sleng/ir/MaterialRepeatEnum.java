package com.weldezo.is.sleng.ir;

/**
 * How a material's texture repeats. Catalog text is the name or the ordinal.
 */
public enum MaterialRepeatEnum {
    STRAIGHT,
    RANDOM4,
    RANDOM8,
    DIAMOND,
    QUARTERDROP,
    THIRDDROP,
    HALFDROP,
    FIFTHDROP,
    REVERSEHANG,
    RANDOM,
    RANDOMDROP,
    RANDOMACROSS,
    HALFACROSS,
    MIRROR,
    QUILT0,
    QUILT1,
    QUILT2,
    QUILT3,
    QUILT4,
    QUILT5
}
