package com.weldezo.is.ps.provider.fvctx;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of an item of a media set.
 */
public enum MediaSetItemType {
  IMG, IMG_SET, SPIN, VIDEO, VIDEO_SET, VIDEO_GROUP, STATIC, ECAT, UNKNOWN;

  /**
   * Whether items of the type hold a set of other items.
   */
  public static boolean isSet(@NotNull MediaSetItemType type) {
    return type == IMG_SET || type == SPIN || type == VIDEO_SET || type == VIDEO_GROUP || type == ECAT;
  }

  @NotNull
  public static MediaSetSetType convertItemToSetType(@NotNull MediaSetItemType type) {
    return MediaSetSetType.valueOf(type.name());
  }
}
