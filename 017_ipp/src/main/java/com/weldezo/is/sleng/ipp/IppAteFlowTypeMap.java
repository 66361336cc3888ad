package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.TextAttrSpec;

/**
 * Text flow codes of the image server's text frames: at a point, inside a shape or along a path.
 */
public final class IppAteFlowTypeMap {

    public static int slengToIpp(TextAttrSpec.FlowType flowType) {
        switch (flowType) {
            case POINT:
                return 0x00020000;
            case IN_PATH:
                return 0x00020001;
            case ON_PATH:
                return 0x00020002;
            default:
                throw new AssertionError(flowType);
        }
    }

    private IppAteFlowTypeMap() {
    }
}
