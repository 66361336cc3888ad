package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the fvctx document of an image or image set: a media set document whose root set carries
 * the public zoom targets and hot spots of the requested record, with no limit of brochures.
 */
class FvctxNodeXmlWriter extends MediaSetNodeXmlWriter {

  FvctxNodeXmlWriter(int fvctxVersion, @NotNull LocaleMap localeMap, @NotNull String locale, @NotNull String labelKey,
                     @NotNull ZoomTargets publicTargets, @NotNull List<HotSpot> publicMaps) throws IZoomException {
    super(fvctxVersion, localeMap, locale, labelKey,
          new MediaSetMetaData(publicTargets, publicMaps, CollectionUtil.<UserData>list(), localeMap, locale),
          MediaSetSetType.IMG_SET, "", Integer.MAX_VALUE);
    postProcess();
  }
}
