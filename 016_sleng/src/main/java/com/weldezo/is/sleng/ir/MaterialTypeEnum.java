package com.weldezo.is.sleng.ir;

/**
 * What a material record's image is: a texture, or a flat colour. Catalog text is the name or the
 * ordinal.
 */
public enum MaterialTypeEnum {
    TEXTURE,
    COLOR
}
