package com.weldezo.is.sleng.ir;

/**
 * What a render state does when an object cannot be selected. Written by ordinal.
 */
public enum ObjectSelFailEnum {
    IGNORE,
    ERROR
}
