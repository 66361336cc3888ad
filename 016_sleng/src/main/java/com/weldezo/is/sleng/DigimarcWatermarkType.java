package com.weldezo.is.sleng;

/**
 * Kind of Digimarc watermark; NONE embeds no image or transaction information.
 */
public enum DigimarcWatermarkType {
    NONE,
    IMAGE_ID,
    TRANSACTION_ID
}
