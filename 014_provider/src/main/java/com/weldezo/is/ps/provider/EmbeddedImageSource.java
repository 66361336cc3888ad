package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ImageSource;

import org.jetbrains.annotations.NotNull;

/**
 * A nested image serving request (an is{...} source). RequestProcessor compiles it and embeds its
 * code in place of opening an image.
 */
public class EmbeddedImageSource implements ImageSource {
    @NotNull
    private final Request request;

    public EmbeddedImageSource(@NotNull Request request) {
        this.request = request;
    }

    @NotNull
    public Request getRequest() {
        return request;
    }

    @Override
    public void injectSleng(@NotNull RequestSlengAdapter sleng) {
        throw new AssertionError("an embedded request is compiled by RequestProcessor");
    }
}
