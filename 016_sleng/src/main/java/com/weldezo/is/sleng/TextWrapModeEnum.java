package com.weldezo.is.sleng;

/**
 * Line wrapping of text in its frame.
 */
public enum TextWrapModeEnum {
    OFF,
    WRAP_ON_WORD,
    WRAP_ON_CHARACTER
}
