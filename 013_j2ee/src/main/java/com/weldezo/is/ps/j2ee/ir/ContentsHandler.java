/*
 * Runs the request's SLENG code on the image server with caching off, then reads the render state
 * it leaves to list the vignette's objects and the selected one. The values go into a property map
 * that PropsHandler.propsResponse turns into text the client does not cache. The image access is
 * disposed whether the reading succeeds or fails.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ipp.IppImageAccess;
import com.weldezo.is.sleng.ipp.ir.IppRenderStateImpl;
import com.weldezo.is.util.StringMerger;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * req=contents: the objects of the vignette, back to front, and the one the request selects last,
 * as the image server reports them once the request has run.
 */
public class ContentsHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;

  public ContentsHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final Map<String, Object> props = CollectionUtil.hashMap();
    // The cast assumes an IPP image access, and a different implementation fails here with
    // ClassCastException.
    final IppImageAccess image = (IppImageAccess) imageServer.getImageAccess(fxgServer, CacheEnum.OFF, request.generateSleng(false));
    try {
      final IppRenderStateImpl state = (IppRenderStateImpl) image.getRenderState();
      final StringMerger objects = new StringMerger(",");
      for (String object : state.getObjects()) {
        // Joined with commas, so the objects a, b and c give "a,b,c", in the order the render
        // state lists them.
        objects.append(object);
      }
      props.put("vignette", request.getVignette().getPath());
      props.put("vignette.objects", objects);
      // With no selected object the property is an empty string, so the key is always present.
      props.put("vignette.selectedObject", state.getSelectedObject().getOrElse(""));
    } finally {
      image.dispose();
    }
    return PropsHandler.propsResponse(request, props, CacheEnum.OFF);
  }
}
