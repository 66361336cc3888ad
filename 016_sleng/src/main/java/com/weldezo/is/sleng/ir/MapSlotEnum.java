package com.weldezo.is.sleng.ir;

/**
 * Map slot of a material that a texture or colour map is applied to. Written by ordinal.
 */
public enum MapSlotEnum {
    COLOR,
    GLOSS,
    ROUGHNESS,
    OPACITY
}
