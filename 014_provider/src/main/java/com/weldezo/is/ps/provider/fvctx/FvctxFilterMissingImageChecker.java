package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * Leaves out the images that failed to open, and notes whether one of them has a catalog record
 * (its file is missing rather than its record).
 */
public class FvctxFilterMissingImageChecker implements FvctxFilter {
  @NotNull
  private final RequestContext context;
  private boolean missingImageHasCatalogEntry;

  public FvctxFilterMissingImageChecker(@NotNull RequestContext context) {
    this.context = context;
  }

  public boolean accept(@NotNull FvctxImageProps imageProps) {
    final Throwable exception = imageProps.getException();
    if (exception == null) {
      return true;
    }
    if (Util.missingImageHasCatalogEntry(Option.some(exception), context)) {
      missingImageHasCatalogEntry = true;
    }
    return false;
  }

  public boolean isMissingImageHasCatalogEntry() {
    return missingImageHasCatalogEntry;
  }
}
