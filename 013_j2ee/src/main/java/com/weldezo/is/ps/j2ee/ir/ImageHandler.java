package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.ResponseTimes;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.ps.provider.util.ExpirationPolicy;
import com.weldezo.is.ps.provider.util.ImageRequester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * The rendered image of a request: the vignette with the request's materials in the view's size
 * and format, looked up through the cache agent, where it is kept for the cache expiration (ms, -1
 * for no limit); clients may keep it for the vignette's expiration.
 */
public class ImageHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;
  @NotNull
  private final CacheAgent cacheAgent;
  private volatile long cacheExpiration;

  public ImageHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer, long cacheExpiration,
                      @NotNull CacheAgent cacheAgent) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
    this.cacheExpiration = cacheExpiration;
    this.cacheAgent = cacheAgent;
  }

  public void setCacheExpiration(long cacheExpiration) {
    this.cacheExpiration = cacheExpiration;
  }

  public long getCacheExpiration() {
    return cacheExpiration;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final ImageRequester requester = new ImageRequester(request.generateSleng(false),
        Util.getMimeType(request.getView().getResponseFormat()), Size.zeroSize(), null, false, imageServer, fxgServer);
    final Response response = cacheAgent.getResponse(request.getCatalog().getRootId(), requester,
        new ExpirationPolicy(request.getServerCaching(CacheEnum.ON), cacheExpiration));
    return setTimes(request, response).setClientCacheUse(request.getClientCaching(CacheEnum.ON));
  }

  /**
   * The vignette's expiration, and its last modification where the catalog uses it.
   */
  @NotNull
  static Response setTimes(@NotNull IRRequest request, @NotNull Response response) {
    final ResponseTimes times = request.getResponseTimes();
    response.setExpiration(Response.ttl2Expiration(times.getTimeToLive())).setRequestType(request.getRequestType());
    if (times.getUseLastModified()) {
      response.setLastModified(times.getLastModified());
    }
    return response;
  }
}
