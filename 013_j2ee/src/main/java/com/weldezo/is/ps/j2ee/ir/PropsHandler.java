/*
 * Reports on an image without sending it. The request's SLENG code runs once, uncached, just to
 * read the size, and the type and times come from the request. The server cache is then probed
 * with the key that ImageHandler's requester would use. propsResponse, which the other handlers
 * here also call, wraps any property map as plain text with the client-cache setting the caller
 * gives.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.ResponseTimes;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.ps.provider.util.ImageRequester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.diskcache.CacheAccess;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * req=props: the properties of the image the request renders (its size, content type, expiration
 * and last modification) and whether the server cache holds it, without the image.
 */
public class PropsHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;
  @NotNull
  private final Cache cache;

  public PropsHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer, @NotNull Cache cache) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
    this.cache = cache;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final byte[] code = request.generateSleng(false);
    final MimeTypeEnum mimeType = Util.getMimeType(request.getView().getResponseFormat());
    // A TreeMap keeps the names sorted, so the cache.* lines come before the image.* lines in the
    // output.
    final Map<String, Object> props = new TreeMap<String, Object>();
    final ImageAccess image = imageServer.getImageAccess(fxgServer, CacheEnum.OFF, code);
    try {
      props.put("image.width", image.getSize().width);
      props.put("image.height", image.getSize().height);
    } finally {
      image.dispose();
    }
    final ResponseTimes times = request.getResponseTimes();
    props.put("image.type", mimeType);
    props.put("image.expiration", times.getTimeToLive());
    // -1 marks a catalog that does not use last modification, and otherwise the stored time is
    // reported.
    props.put("image.lastModified", times.getUseLastModified() ? times.getLastModified() : -1);
    // the key the image handler caches the image under
    final CacheKey key = new ImageRequester(code, mimeType, Size.zeroSize(), null, false, imageServer, fxgServer).getCacheKey();
    // The entry is only asked whether it is a hit, and it is disposed in finally even when reading
    // it fails.
    final CacheAccess entry = cache.lookup(key);
    try {
      props.put("cache.key", key);
      props.put("cache.hit", entry.isCacheHit());
    } finally {
      entry.dispose();
    }
    return propsResponse(request, props, CacheEnum.OFF);
  }

  /**
   * The properties as text, a "name=value" line each by name, after the "#S7Z OK" and date comment lines.
   */
  @NotNull
  static Response propsResponse(@NotNull IRRequest request, @NotNull Map<String, ?> props, @NotNull CacheEnum clientCache) {
    // Keeps the request's type and takes client caching from the caller: the callers here pass off
    // for debug, contents and props answers and on for image properties.
    return new Response()
      .setData(ResponseData.createResponseData(TextResponseGenerator.generate(props, TextResponseTypeEnum.PROPS, "", ""),
                                               MimeTypeEnum.TEXT_PLAIN))
      .setClientCacheUse(clientCache)
      .setRequestType(request.getRequestType());
  }
}
