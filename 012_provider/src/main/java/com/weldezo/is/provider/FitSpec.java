/*
 * Holds an immutable pair of fit mode and upscale flag, with a shared default of FIT without
 * upscaling, value equality on both fields and a short text form.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.FitModeEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The fit= value: how the image fits the requested size, and whether it may be scaled up.
 */
public class FitSpec implements Serializable {
  private static final FitSpec DEFAULT = fitSpec(FitModeEnum.FIT, false);

  @NotNull
  private final FitModeEnum fitMode;
  private final boolean upscale;

  @NotNull
  public static FitSpec getDefaultFitSpec() {
    return DEFAULT;
  }

  @NotNull
  public static FitSpec fitSpec(@NotNull FitModeEnum fitMode, boolean upscale) {
    return new FitSpec(fitMode, upscale);
  }

  private FitSpec(@NotNull FitModeEnum fitMode, boolean upscale) {
    this.fitMode = fitMode;
    this.upscale = upscale;
  }

  @NotNull
  public FitModeEnum getFitMode() {
    return fitMode;
  }

  public boolean isUpscale() {
    return upscale;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FitSpec && ((FitSpec) o).fitMode == fitMode && ((FitSpec) o).upscale == upscale;
  }

  @Override
  public int hashCode() {
    // Doubling the mode's hash and adding the flag keeps the two flag values of one mode apart: a
    // mode hash h gives 2h without upscaling and 2h+1 with it.
    return 2 * fitMode.hashCode() + (upscale ? 1 : 0);
  }

  @Override
  public String toString() {
    // The mode is written in lower case, then the flag as 0 or 1; FIT with upscaling gives
    // "fit,1".
    return fitMode.name().toLowerCase() + "," + (upscale ? 1 : 0);
  }
}
