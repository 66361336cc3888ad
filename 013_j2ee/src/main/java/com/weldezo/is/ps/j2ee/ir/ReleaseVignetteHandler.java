package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.callbacks.Option;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * req=releasefile: the session (id=) lets go of the render state it holds on the image server over
 * its vignette, so the next request starts anew; answers the OK report.
 */
public class ReleaseVignetteHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) {
    for (Session held : session) {
      held.dispose();
    }
    return new Response()
      .setData(ResponseData.createResponseData(IOUtil.toByteArray("#S7Z OK", '#' + new Date().toString()),
                                               MimeTypeEnum.TEXT_PLAIN))
      .setClientCacheUse(CacheEnum.OFF)
      .setRequestType(request.getRequestType());
  }
}
