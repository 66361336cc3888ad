package com.weldezo.is.ps.provider.defs;

/**
 * The maskUse= value: how a layer's mask is used.
 */
public enum AlphaUseEnum {
    NORM,
    INVERT,
    OFF
}
