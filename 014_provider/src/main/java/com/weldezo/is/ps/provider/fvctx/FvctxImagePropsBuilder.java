package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.text.ParameterException;

import org.jetbrains.annotations.NotNull;

/**
 * The properties of the image a request asks for.
 */
public interface FvctxImagePropsBuilder {

  /**
   * @param optimize whether the image's code is optimized (Util.doOptimize)
   */
  @NotNull
  FvctxImageProps buildImageProps(@NotNull Request request, boolean optimize)
      throws ImageAccessException, ParameterException;
}
