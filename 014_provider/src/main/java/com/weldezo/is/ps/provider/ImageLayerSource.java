package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.LayerSourceEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A layer source given as the id of a catalog record.
 */
public class ImageLayerSource extends LayerSource {

    public ImageLayerSource(@NotNull String imageId) {
        super(imageId, LayerSourceEnum.IS);
    }
}
