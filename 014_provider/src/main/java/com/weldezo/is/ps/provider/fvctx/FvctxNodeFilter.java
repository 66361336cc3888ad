/*
 * Filters set events by asking an FvctxFilter about the image props of each frame, image and
 * swatch, using the delegate's drop counting to leave out a rejected frame with everything inside
 * it.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Leaves out the frames, images and swatches whose image the filter does not accept.
 */
public class FvctxNodeFilter extends FvctxNodeDelegate {
  @NotNull
  private final FvctxFilter filter;

  public FvctxNodeFilter(@NotNull FvctxFilter filter, @NotNull FvctxNode next) {
    super(next);
    this.filter = filter;
  }

  /**
   * Accepts everything while dropping, so inner frames reach super and are counted rather than
   * dropped again; events carrying no image props always pass.
   */
  private boolean accept(FvctxImageProps imageProps) {
    return isDropping() || imageProps == null || filter.accept(imageProps);
  }

  @Override
  public void startFrame(@NotNull String netPath, @NotNull String query, Request parsedRequest,
                         FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem)
      throws ApplicationException {
    // a frame of a nested set holds no image of its own
    if (hasNestedFrame || accept(imageProps)) {
      super.startFrame(netPath, query, parsedRequest, imageProps, hasNestedFrame, isMediaSetItem);
    } else {
      // Called in place of super, so the frame's start is counted once; its inherited endFrame is
      // swallowed when the counter returns to 0.
      drop();
    }
  }

  @Override
  public void image(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps)
      throws ApplicationException {
    if (accept(imageProps)) {
      super.image(netPath, query, parsedRequest, imageProps);
    }
  }

  @Override
  public void swatch(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps,
                     boolean hasNestedFrame, boolean isMediaItemSwatch) throws ApplicationException {
    if (accept(imageProps)) {
      super.swatch(netPath, query, parsedRequest, imageProps, hasNestedFrame, isMediaItemSwatch);
    }
  }
}
