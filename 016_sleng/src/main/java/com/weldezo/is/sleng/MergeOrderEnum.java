package com.weldezo.is.sleng;

/**
 * Whether the top layer goes over or under the layer beneath it when merged. Written by ordinal.
 */
public enum MergeOrderEnum {
    OVER,
    UNDER
}
