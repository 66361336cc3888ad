/*
 * Runs the request's SLENG code uncached and reads back the render state it leaves: the selected
 * object, and for each object the render properties the image server reports. Each defined
 * property becomes an "object.<name>.<field>" entry, and putDefined skips undefined ones so that
 * an absent field writes no line. The map is answered as property text that the client does not
 * cache, through PropsHandler.propsResponse.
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
import com.weldezo.is.sleng.ipp.ir.ReqObjectRenderProps;
import com.weldezo.is.sleng.ir.ObjectRenderProps;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * debug=renderstate: the render state the request leaves on the image server: the selected object
 * and what the image server reports of each object of the vignette (its id, depth, attributes,
 * resolution and its area in the rendered image).
 */
public class RenderStateHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;

  public RenderStateHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final Map<String, Object> props = CollectionUtil.hashMap();
    final IppImageAccess image = (IppImageAccess) imageServer.getImageAccess(fxgServer, CacheEnum.OFF, request.generateSleng(false));
    try {
      final IppRenderStateImpl state = (IppRenderStateImpl) image.getRenderState();
      // An empty string stands for no selected object, so this key is always present.
      props.put("selectedObject", state.getSelectedObject().getOrElse(""));
      for (String object : state.getObjects()) {
        final ObjectRenderProps objectProps = image.getServer().applyOp(new ReqObjectRenderProps(image.getState(), state, object));
        putDefined(props, "object." + object + ".ident", objectProps.ident);
        putDefined(props, "object." + object + ".zorder", objectProps.zorder);
        putDefined(props, "object." + object + ".attributes", objectProps.attributes);
        putDefined(props, "object." + object + ".resolution", objectProps.resolution);
        for (RectInt mask : objectProps.mask) {
          // Every mask rectangle writes to the same key, so only the last one remains. Unlike in
          // MapHandler, the values here are x, y, width and height, for example "10,20,30,40".
          props.put("object." + object + ".mask", mask.x + "," + mask.y + "," + mask.width + "," + mask.height);
        }
      }
    } finally {
      image.dispose();
    }
    return PropsHandler.propsResponse(request, props, CacheEnum.OFF);
  }

  /**
   * Puts the value only when the option holds one, by iterating it. When the option is empty the
   * map is left untouched.
   */
  private static void putDefined(@NotNull Map<String, Object> props, @NotNull String name, @NotNull Option<?> value) {
    for (Object defined : value) {
      props.put(name, defined);
    }
  }
}
