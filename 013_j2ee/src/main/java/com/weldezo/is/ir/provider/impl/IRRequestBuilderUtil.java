package com.weldezo.is.ir.provider.impl;

import com.weldezo.is.ir.provider.defs.View;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.RequestDefaults;
import com.weldezo.is.sleng.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the image rendering request builder.
 */
public final class IRRequestBuilderUtil {

  /**
   * The view of a catalog's image rendering: the default format (JPEG), the catalog's JPEG quality
   * and background colour, at the image's own size.
   */
  @NotNull
  public static View createView(@NotNull Catalog catalog) {
    JpegQualitySpec quality = catalog.getJpegQuality();
    Color bgColor = catalog.getBgColor();
    return new View.Builder(RequestDefaults.FMT,
                            quality == null ? JpegQualitySpec.jpegQualitySpec(80, false) : quality,
                            bgColor == null ? Color.RGB_WHITE : bgColor).getProduct();
  }

  private IRRequestBuilderUtil() {
  }
}
