package com.weldezo.is.ps.provider.fvctx;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a media set response (its root) or of a set in it.
 */
public enum MediaSetSetType {
  EMPTY, IMG, MEDIA_SET, IMG_SET, SPIN, VIDEO, VIDEO_SET, VIDEO_GROUP, STATIC, ECAT, UNKNOWN;

  /**
   * Whether a set's type attribute names an e-catalog.
   */
  public static boolean isECatSet(@NotNull String type) {
    return ECAT.name().equalsIgnoreCase(type);
  }

  @NotNull
  public static MediaSetSetType convertAssetTypeToSetType(@NotNull AssetType assetType) {
    switch (assetType) {
      case IMAGESET:
      case SWATCHSET:
        return IMG_SET;
      case SPINSET:
        return SPIN;
      case VIDEOSET:
        return VIDEO_SET;
      case MEDIASET:
        return MEDIA_SET;
      default:
        return ECAT;
    }
  }

  /**
   * A set that is not an item (EMPTY, MEDIA_SET: they do not nest) is UNKNOWN.
   */
  @NotNull
  public static MediaSetItemType convertSetToItemType(@NotNull MediaSetSetType type) {
    return type == EMPTY || type == MEDIA_SET ? MediaSetItemType.UNKNOWN : MediaSetItemType.valueOf(type.name());
  }
}
