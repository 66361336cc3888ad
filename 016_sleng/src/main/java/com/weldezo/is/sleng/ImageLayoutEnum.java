package com.weldezo.is.sleng;

/**
 * Layout of a TIFF response: one flat image, or a pyramid of resolutions (PTIF).
 */
public enum ImageLayoutEnum {
    FLAT,
    PYRAMIDED
}
