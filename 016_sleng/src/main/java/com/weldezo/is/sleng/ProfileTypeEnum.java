package com.weldezo.is.sleng;

/**
 * The colour space a request's colour value is given in: the output space, or the input (source) profile of its colour model.
 */
public enum ProfileTypeEnum {
    OUTPUT,
    INPUT
}
