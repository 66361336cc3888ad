package com.weldezo.is.sleng;

/**
 * How images are scaled: COMPATIBLE turns the optimizer off.
 */
public enum ScaleModeEnum {
    COMPATIBLE
}
