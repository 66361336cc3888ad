package com.weldezo.is.sleng.ir;

/**
 * Which mask a rendered view carries. Written by ordinal.
 */
public enum RenderMaskEnum {
    NONE,
    OBJECT
}
