package com.weldezo.is.sleng;

/**
 * Colour models with their component counts, alpha not counted. Written by ordinal.
 */
public enum ColorSpaceEnum {
    GRAY(1),
    RGB(3),
    CMYK(4);

    public final int numComps;

    ColorSpaceEnum(int numComps) {
        this.numComps = numComps;
    }
}
