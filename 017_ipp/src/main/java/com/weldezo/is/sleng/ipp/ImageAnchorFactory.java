package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppImageAnchor;
import com.weldezo.is.ipp.messages.IppImageAnchorPath;

import org.jetbrains.annotations.NotNull;

/**
 * Anchors of the images and vignettes the image server opens by path.
 */
public final class ImageAnchorFactory {

    @NotNull
    public static IppImageAnchor toIppImageAnchor(@NotNull String value, boolean isVignette) {
        return new IppImageAnchorPath(value, isVignette);
    }

    private ImageAnchorFactory() {
    }
}
