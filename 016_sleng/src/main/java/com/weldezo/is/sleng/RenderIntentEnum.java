package com.weldezo.is.sleng;

/**
 * ICC rendering intent of a colour conversion, in the ICC order.
 */
public enum RenderIntentEnum {
    PERCEPTUAL,
    RELATIVE_COLORIMETRIC,
    SATURATION,
    ABSOLUTE_COLORIMETRIC
}
