package com.weldezo.is.sleng;

/**
 * Watermark type codes of the image server, in its 0x0002xxxx enumeration space.
 */
public final class IppDigimarcWatermarkMap {

    /**
     * NONE has no code: no watermark type is sent for it.
     */
    public static int slengToIpp(DigimarcWatermarkType watermarkType) {
        switch (watermarkType) {
            case IMAGE_ID:
                return 0x00020000;
            case TRANSACTION_ID:
                return 0x00020001;
            default:
                throw new AssertionError(watermarkType);
        }
    }

    private IppDigimarcWatermarkMap() {
    }
}
