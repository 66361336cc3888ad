package com.weldezo.is.provider;

/**
 * Where a layer's src= comes from: an image serving, image rendering, SVG or FXG request, or a URL.
 */
public enum LayerSourceEnum {
  IS,
  IR,
  SVG,
  FXG,
  URL
}
