package com.weldezo.is.sleng;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed FXG document that an FXG layer renders.
 */
public interface FXGContext {

    /**
     * Where the image server opens the document, rendered.
     */
    @NotNull
    URL getImageURL();
}
