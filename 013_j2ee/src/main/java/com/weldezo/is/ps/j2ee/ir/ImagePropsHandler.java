/*
 * Answers with the vignette's own properties without rendering the request. It opens the vignette
 * as a layer from the RECT layer factory, which gives only its rectangle, and disposes the layer
 * right after reading the size. The path, width, height and the image server's version key become
 * property text that clients may cache. ImageHandler.setTimes then adds the vignette's expiration
 * and last modification.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.exceptions.NoVignetteSpecifiedException;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.LayerFactoryTypeEnum;
import com.weldezo.is.sleng.ipp.IppImageServer;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * req=imageprops: the vignette file the request renders, its size in pixels and its version on the
 * image server (which changes with the file).
 */
public class ImagePropsHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;

  public ImagePropsHandler(@NotNull ImageServer imageServer) {
    this.imageServer = imageServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final String path = request.getVignette().getPath();
    if (path == null) {
      // A request without a vignette cannot be answered, and the exception carries the net path
      // for the error report.
      throw new NoVignetteSpecifiedException(request.getNetPath());
    }
    // a layer that only keeps the size of the vignette's view
    final Layer vignette = ((IppImageServer) imageServer).getLayerFactory(LayerFactoryTypeEnum.RECT).createIrVignetteLayer(path);
    final Rect rect = vignette.getRect();
    vignette.dispose();
    final Map<String, Object> props = CollectionUtil.hashMap();
    props.put("image.path", path);
    // The casts to int drop any fraction, so a width of 640.7 is reported as 640.
    props.put("image.width", (int) rect.width);
    props.put("image.height", (int) rect.height);
    props.put("image.version", imageServer.getVersionKey(path));
    return ImageHandler.setTimes(request, PropsHandler.propsResponse(request, props, CacheEnum.ON));
  }
}
