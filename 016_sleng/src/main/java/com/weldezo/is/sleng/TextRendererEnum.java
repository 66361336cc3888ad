package com.weldezo.is.sleng;

/**
 * Text engine that lays out a text layer. Written by ordinal.
 */
public enum TextRendererEnum {
    IN_DESIGN,
    PHOTOSHOP,
    FREE_TYPE
}
