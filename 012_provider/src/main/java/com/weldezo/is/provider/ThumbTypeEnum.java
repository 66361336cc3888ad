package com.weldezo.is.provider;

/**
 * How a thumbnail is made from the image: fit into the size, crop to it, or tiled as a texture.
 */
public enum ThumbTypeEnum {
  FIT,
  CROP,
  TEXTURE
}
