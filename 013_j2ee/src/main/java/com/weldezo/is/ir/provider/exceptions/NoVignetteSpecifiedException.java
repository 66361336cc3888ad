package com.weldezo.is.ir.provider.exceptions;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * An image rendering request whose path names no vignette where one must be rendered.
 */
public class NoVignetteSpecifiedException extends ApplicationException {

  public static final int NO_VIGNETTE = 1;

  public NoVignetteSpecifiedException(@NotNull String netPath) {
    super(NO_VIGNETTE, netPath, null);
  }

  @Override
  protected String getMessage(int code) {
    return "No vignette specified";
  }
}
