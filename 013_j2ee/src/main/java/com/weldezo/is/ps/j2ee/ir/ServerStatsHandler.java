/*
 * Answers three live figures as properties: the startup time as a Date, the request overlap from
 * ResponseStatistics and the number of sessions the SessionManager holds. The server cache is off
 * because each figure can change between requests.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.ir.provider.session.SessionManager;
import com.weldezo.is.provider.Response;
import com.weldezo.is.ps.provider.ResponseStatistics;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * debug=serverstatistics: when the server started, the requests it is answering and the image
 * rendering sessions it holds.
 */
public class ServerStatsHandler implements RequestHandler {
  @NotNull
  private final ResponseStatistics statistics;
  @NotNull
  private final SessionManager sessionManager;

  public ServerStatsHandler(@NotNull ResponseStatistics statistics, @NotNull SessionManager sessionManager) {
    this.statistics = statistics;
    this.sessionManager = sessionManager;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) {
    final Map<String, Object> props = CollectionUtil.hashMap();
    // getStartupTime is called statically on the class, not on the injected statistics, and its
    // millisecond value is wrapped in a Date.
    props.put("server.startTime", new Date(ResponseStatistics.getStartupTime()));
    props.put("server.activeRequests", statistics.getRequestOverlap());
    props.put("server.sessions", sessionManager.getSessionCount());
    return PropsHandler.propsResponse(request, props, CacheEnum.OFF);
  }
}
