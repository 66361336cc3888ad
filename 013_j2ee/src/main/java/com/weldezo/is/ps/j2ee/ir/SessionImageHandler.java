package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * The rendered image of a session's request (id=): rendered by the session on what its previous
 * request left, so it depends on the session and is neither kept in the server cache nor by
 * clients unless cache= asks for it.
 */
public class SessionImageHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final ImageAccess image = session.get().getImageAccess(request, request.getServerCaching(CacheEnum.OFF));
    try {
      final Response response = new Response()
        .setData(ResponseData.createResponseData(image.getRaw(), Util.getMimeType(request.getView().getResponseFormat())))
        .setClientCacheUse(request.getClientCaching(CacheEnum.OFF));
      return ImageHandler.setTimes(request, response);
    } finally {
      image.dispose();
    }
  }
}
