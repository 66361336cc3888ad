package com.weldezo.is.ps.provider.defs;

/**
 * The flip= value: left-right, up-down, both or none.
 */
public enum FlipEnum {
    NONE,
    LR,
    UD,
    LRUD
}
