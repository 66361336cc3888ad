package com.weldezo.is.ps.provider.fvctx;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which images a set response keeps.
 */
public interface FvctxFilter {

  boolean accept(@NotNull FvctxImageProps imageProps);
}
