package com.weldezo.is.sleng;

/**
 * LAYER: the default image stands in as a layer, and its record is handed on with the response.
 */
public enum DefaultImageModeEnum {
    LAYER
}
