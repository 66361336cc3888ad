package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetItem;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A set request: the request with the image set it asks for (imageSet= or its record's), without
 * empty frames. Without one it is a single image (a catalog record, or a path-based one), or empty
 * when it names none.
 */
public class FvctxImageSetRequest {
  @NotNull
  public final Request request;
  @NotNull
  public final ImageSet imageset;

  private FvctxImageSetRequest(@NotNull Request request, @NotNull ImageSet imageset) {
    this.request = request;
    this.imageset = imageset;
  }

  @NotNull
  public static FvctxImageSetRequest createImageSetRequest(@NotNull Request request,
                                                           @NotNull FvctxRequestBuilder requestBuilder) {
    final ImageSet imageSet = request.getGlobalAttributes().get(ModifierEnum.IMAGESET, request.getImageSet());
    return new FvctxImageSetRequest(request, FvctxUtil.filterEmptyFrames(imageSet));
  }

  /**
   * The request of each frame (each item after ','; a braced set's is its first asset's).
   */
  @NotNull
  public static List<Request> getFrameRequests(@NotNull Catalog catalog, @NotNull ImageSet imageSet,
                                               @NotNull FvctxRequestBuilder requestBuilder) throws IZoomException {
    final List<Request> result = CollectionUtil.list();
    for (ImageSetItem item : imageSet.items) {
      if (item.separator == ',' && item.asset != null) {
        result.add(requestBuilder.buildRequest(catalog, firstAsset(item.asset)));
      }
    }
    return result;
  }

  @NotNull
  private static String firstAsset(@NotNull String asset) {
    if (!FvctxUtil.hasBraces(asset)) {
      return asset;
    }
    final ImageSet inner = ImageSetConverter.imageSetConverter().convert(FvctxUtil.stripBraces(asset));
    return inner.isEmpty() || inner.items.get(0).asset == null ? "" : firstAsset(inner.items.get(0).asset);
  }

  public boolean isEmpty() {
    return imageset.isEmpty() && request.getRecord().getName().isEmpty();
  }

  public boolean isSingleImage() {
    return imageset.isEmpty() && !request.getRecord().getName().isEmpty();
  }

  public boolean isImageSet() {
    return !imageset.isEmpty();
  }
}
