package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the requests of the assets a set names.
 */
public interface FvctxRequestBuilder {

  /**
   * The image request of the asset (a name in the catalog or an absolute path, with an optional
   * query after '?'); what fails is thrown as an invalid request.
   */
  @NotNull
  Request buildRequest(@NotNull Catalog catalog, @NotNull String asset) throws IZoomException;
}
