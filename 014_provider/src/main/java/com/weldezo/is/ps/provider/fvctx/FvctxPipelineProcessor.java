package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetItem;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a request or an image set into the first node of a pipeline: a frame for each item after
 * ',' (or ':', an e-catalog's facing page) with the swatches after ';' that follow it, a braced
 * item as a frame holding its set. Frames are named by their asset alone. What fails in the
 * pipeline is thrown as an IZoomException (an invalid request, but for one already).
 */
public final class FvctxPipelineProcessor {

  public static void processSingleImageRequest(@NotNull Request request, @NotNull FvctxNode pipeline)
      throws IZoomException {
    try {
      pipeline.startFrame(CatalogUtil.getRecordPath(request.getRecord()), "", request, null, false, false);
      pipeline.endFrame(null, "", null, false);
    } catch (IZoomException e) {
      throw e;
    } catch (ApplicationException e) {
      throw new IZoomException(IZoomException.INVALID_REQUEST, e.getMessage(), e);
    }
  }

  public static void processImageSet(@NotNull ImageSet imageSet, @NotNull FvctxNode pipeline) throws IZoomException {
    try {
      processItems(imageSet, pipeline);
    } catch (IZoomException e) {
      throw e;
    } catch (ApplicationException e) {
      throw new IZoomException(IZoomException.INVALID_REQUEST, e.getMessage(), e);
    }
  }

  private static void processItems(@NotNull ImageSet imageSet, @NotNull FvctxNode pipeline) throws ApplicationException {
    boolean inFrame = false;
    boolean nested = false;
    for (ImageSetItem item : FvctxUtil.filterEmptyFrames(imageSet).items) {
      if (item.separator == ';') {
        if (inFrame && item.asset != null && !item.asset.isEmpty()) {
          pipeline.swatch(FvctxImagePath.preparePath(item.asset), FvctxImagePath.getQuery(item.asset), null, null,
                          nested, false);
        } else if (inFrame && item.colorLabel != null) {
          pipeline.swatch(item.colorLabel, LocaleMap.EMPTY_LOCALE_MAP, "", nested);
        }
        continue;
      }
      if (inFrame) {
        pipeline.endFrame(null, "", null, nested);
      }
      // a label names the frames; it is no frame itself
      inFrame = item.asset != null;
      if (!inFrame) {
        continue;
      }
      nested = FvctxUtil.hasBraces(item.asset);
      if (nested) {
        final ImageSet set = ImageSetConverter.imageSetConverter().convert(FvctxUtil.stripBraces(item.asset));
        pipeline.startFrame("", "", null, null, true, false);
        pipeline.startSet("", MediaSetRequest.determineSetTypeFromImageSet(set, null, Option.<String>none()));
        processItems(set, pipeline);
        pipeline.endSet(null);
      } else {
        pipeline.startFrame(FvctxImagePath.preparePath(item.asset), FvctxImagePath.getQuery(item.asset), null, null,
                            false, false);
      }
    }
    if (inFrame) {
      pipeline.endFrame(null, "", null, nested);
    }
  }

  private FvctxPipelineProcessor() {
  }
}
