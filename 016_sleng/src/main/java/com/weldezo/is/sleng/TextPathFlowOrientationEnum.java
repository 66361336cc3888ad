package com.weldezo.is.sleng;

/**
 * Direction in which text runs along its path.
 */
public enum TextPathFlowOrientationEnum {
    NORMAL,
    REVERSE
}
