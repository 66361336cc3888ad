package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.TextRendererEnum;

/**
 * Text layout engine codes of the image server's text frames. Only the two layout engines of the
 * text frame have a code.
 */
public final class IppAteLayoutMap {

    public static int slengToIpp(TextRendererEnum renderer) {
        switch (renderer) {
            case IN_DESIGN:
                return 0x00020000;
            case PHOTOSHOP:
                return 0x00020001;
            default:
                throw new AssertionError(renderer);
        }
    }

    private IppAteLayoutMap() {
    }
}
