package com.weldezo.is.sleng;

/**
 * Resampling filter of scale, rotate and affine. NOTE: Do not change the order; the ordinal is written to SLENG code and indexes the image server's table.
 */
public enum ResamplingModeEnum {
    BILINEAR,
    TRILINEAR,
    BICUBIC,
    LANCZOS,
    PREFILTERBILINEAR,
    PREFILTERTRILINEAR,
    PREFILTERBICUBIC,
    PREFILTERLANCZOS,
    SHARP2,
    SHARP2FAST,
    SHARP3,
    SHARP4,
    BICUBICSHARPER,
    PREFILTERBICUBICSHARPER
}
