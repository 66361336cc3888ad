package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The asset types a record may declare (its assetType, the type's name in any case).
 */
public enum AssetType {
    VIDEO_SET;

    /**
     * Whether the record's asset type names a video set: the encodings of one video at several bit rates.
     */
    public static boolean isVideoSet(@NotNull Option<String> assetType) {
        return assetType.isDefined() && VIDEO_SET.name().equalsIgnoreCase(assetType.get());
    }
}
