/*
 * Maps each rendering intent to the server's code, which is 0x00020000 plus the intent's ICC
 * position.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.RenderIntentEnum;

/**
 * ICC rendering intent codes of the image server, in the ICC order.
 */
public final class IppRenderIntentMap {

    public static int slengToIpp(RenderIntentEnum renderIntent) {
        switch (renderIntent) {
            case PERCEPTUAL:
                return 0x00020000;
            case RELATIVE_COLORIMETRIC:
                return 0x00020001;
            case SATURATION:
                return 0x00020002;
            case ABSOLUTE_COLORIMETRIC:
                return 0x00020003;
            default:
                // An unlisted constant throws AssertionError, while a null intent fails at the
                // switch with NullPointerException.
                throw new AssertionError(renderIntent);
        }
    }

    private IppRenderIntentMap() {
    }
}
