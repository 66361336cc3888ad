/*
 * Builds an image map as XML. It runs the request's SLENG code on the image server uncached, walks
 * the objects of the resulting render state, and appends an area for every rectangle of each
 * object's mask. DebugInfoHandler.xmlResponse serializes the document, and the response is then
 * made cacheable by clients and given the vignette's times by ImageHandler.setTimes.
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
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * req=hotspots: the objects of the vignette as an image map of the rendered image, an area each
 * (shape rect, coords x1,y1,x2,y2, alt its name), back to front.
 */
public class MapHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;

  public MapHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final Document document = XMLUtil.createDocument();
    final Element map = XMLUtil.createElement(document, "map");
    document.appendChild(map);
    final IppImageAccess image = (IppImageAccess) imageServer.getImageAccess(fxgServer, CacheEnum.OFF, request.generateSleng(false));
    try {
      final IppRenderStateImpl state = (IppRenderStateImpl) image.getRenderState();
      for (String object : state.getObjects()) {
        // Asks the image server for the object's render properties. An object with several mask
        // rectangles yields one area for each, and an object with none yields no area.
        for (RectInt mask : image.getServer().applyOp(new ReqObjectRenderProps(image.getState(), state, object)).mask) {
          final Element area = XMLUtil.createElement(document, "area");
          area.setAttribute("shape", "rect");
          // The coordinates are two corners, not a size: a mask at x 10, y 20 with width 30 and
          // height 40 gives "10,20,40,60".
          area.setAttribute("coords", mask.x + "," + mask.y + "," + (mask.x + mask.width) + "," + (mask.y + mask.height));
          area.setAttribute("alt", object);
          map.appendChild(area);
        }
      }
    } finally {
      // Disposing in finally frees the image access even when building the map fails partway.
      image.dispose();
    }
    return ImageHandler.setTimes(request, DebugInfoHandler.xmlResponse(request, document).setClientCacheUse(CacheEnum.ON));
  }
}
