package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * req=resolverequest: the request as the catalog resolves it: its path after the rule set, the
 * query with the vignette record's modifier and the catalog's IR macros resolved, and the vignette
 * file it renders.
 */
public class ResolveHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) {
    final Map<String, Object> props = CollectionUtil.hashMap();
    props.put("request.path", request.getNetPath());
    props.put("request.query", request.getResolvedQuery());
    final String vignette = request.getVignette().getPath();
    props.put("vignette", vignette == null ? "" : vignette);
    return PropsHandler.propsResponse(request, props, CacheEnum.OFF);
  }
}
