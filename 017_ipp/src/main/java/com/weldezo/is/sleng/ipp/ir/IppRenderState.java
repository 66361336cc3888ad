package com.weldezo.is.sleng.ipp.ir;

import com.weldezo.is.sleng.ir.RenderState;

/**
 * A render state held by the image server under its id; the image-rendering commands act on it
 * there.
 */
public abstract class IppRenderState implements RenderState {

    private final int renderStateId;

    protected IppRenderState(int renderStateId) {
        this.renderStateId = renderStateId;
    }

    public int getRenderStateId() {
        return renderStateId;
    }
}
