package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The set kinds a record's asset type (catalog column assetType, in any case) declares.
 */
public enum AssetType {
  IMAGESET, SWATCHSET, SPINSET, VIDEOSET, MEDIASET, ECATALOG;

  public static boolean isValidSetType(@NotNull String assetType) {
    for (AssetType type : values()) {
      if (type.name().equalsIgnoreCase(assetType)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isVideoSet(@NotNull Option<String> assetType) {
    return assetType.isDefined() && VIDEOSET.name().equalsIgnoreCase(assetType.get());
  }
}
