package com.weldezo.is.sleng.ir;

/**
 * Whether a material's texture is sharpened. Catalog text is the name or the ordinal.
 */
public enum MaterialSharpenEnum {
    OFF,
    ON
}
