/*
 * Holds an immutable qlt= value, quality and chroma flag, and turns it into and back from the text
 * "quality,flag" through its Adapter for XML binding. No range check on the quality is made here.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * The qlt= value: the JPEG quality (1 to 100) and whether chroma is downsampled.
 */
@XmlJavaTypeAdapter(type = String.class, value = JpegQualitySpec.Adapter.class)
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
    // Doubling the quality and adding the flag keeps pairs apart: quality 80 gives 160 without
    // downsampling and 161 with it.
    return 2 * quality + (downsampleChroma ? 1 : 0);
  }

  @Override
  public String toString() {
    // Quality 90 with chroma downsampling gives "90,1".
    return quality + "," + (downsampleChroma ? 1 : 0);
  }

  /**
   * The wire form: the text "quality,downsampleChroma" that toString writes, the flag 0 or 1.
   */
  public static class Adapter extends NullSafeXmlAdapter<String, JpegQualitySpec> {
    public Adapter() {
      super(String.class, JpegQualitySpec.class);
    }

    @Override
    @NotNull
    protected String doMarshal(@NotNull JpegQualitySpec v) {
      return v.toString();
    }

    @Override
    @NotNull
    protected JpegQualitySpec doUnmarshal(@NotNull String v) {
      // Expects quality, a comma, then the flag; any flag but "1", such as "0" or "true", reads as
      // false. Text without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric
      // quality throws NumberFormatException.
      final String[] items = v.split(",");
      return jpegQualitySpec(Integer.parseInt(items[0]), "1".equals(items[1]));
    }
  }
}
