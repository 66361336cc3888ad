package com.weldezo.is.sleng;

/**
 * Whether a cache is used (ON) or bypassed (OFF).
 */
public enum CacheEnum {
    ON,
    OFF
}
