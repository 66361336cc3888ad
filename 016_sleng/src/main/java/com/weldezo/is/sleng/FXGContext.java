package com.weldezo.is.sleng;

/**
 * A parsed FXG document that an FXG layer renders.
 */
public interface FXGContext {
}
