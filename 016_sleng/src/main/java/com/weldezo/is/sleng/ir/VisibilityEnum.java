package com.weldezo.is.sleng.ir;

/**
 * Visibility given to the selected vignette objects. Written by ordinal.
 */
public enum VisibilityEnum {
    SHOW,
    HIDE
}
