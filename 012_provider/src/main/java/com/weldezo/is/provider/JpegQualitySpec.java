package com.weldezo.is.provider;

import java.io.Serializable;

/**
 * The qlt= value: the JPEG quality (1 to 100) and whether chroma is downsampled.
 */
public class JpegQualitySpec implements Serializable {
  private final int quality;
  private final boolean downsampleChroma;

  public static JpegQualitySpec jpegQualitySpec(int quality, boolean downsampleChroma) {
    return new JpegQualitySpec(quality, downsampleChroma);
  }

  private JpegQualitySpec(int quality, boolean downsampleChroma) {
    this.quality = quality;
    this.downsampleChroma = downsampleChroma;
  }

  public int getQuality() {
    return quality;
  }

  public boolean isDownsampleChroma() {
    return downsampleChroma;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JpegQualitySpec && ((JpegQualitySpec) o).quality == quality &&
        ((JpegQualitySpec) o).downsampleChroma == downsampleChroma;
  }

  @Override
  public int hashCode() {
    return 2 * quality + (downsampleChroma ? 1 : 0);
  }

  @Override
  public String toString() {
    return quality + "," + (downsampleChroma ? 1 : 0);
  }
}
