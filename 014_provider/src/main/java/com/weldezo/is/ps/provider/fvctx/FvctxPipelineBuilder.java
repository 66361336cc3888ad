package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.catalog.Catalog;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the first node of a pipeline, which resolves the frames named by FvctxPipelineProcessor.
 */
public interface FvctxPipelineBuilder {

  /**
   * For the one frame of a single image request.
   */
  @NotNull
  FvctxNode createSingleImagePipeline();

  /**
   * For the frames of an image set of the catalog, expanding the frames whose records are sets.
   */
  @NotNull
  FvctxNode createImageSetPipeline(@NotNull Catalog catalog);
}
