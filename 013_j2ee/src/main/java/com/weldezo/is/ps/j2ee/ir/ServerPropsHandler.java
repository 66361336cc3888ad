/*
 * Collects this server's build figures from Statistics and the image server's version and build
 * date into one property map, then answers it through PropsHandler.propsResponse with the server
 * cache off. If the image server cannot be reached, the four build properties are still answered,
 * with a warning property in place of the two image server ones, so the request does not fail.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.Statistics;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * req=serverprops of image rendering: the build of the server and the version of the image server.
 */
public class ServerPropsHandler implements RequestHandler {
  private static final Logger LOGGER = Logger.getLogger(ServerPropsHandler.class.getName());

  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final Statistics statistics;

  public ServerPropsHandler(@NotNull ImageServer imageServer, @NotNull Statistics statistics) {
    this.imageServer = imageServer;
    this.statistics = statistics;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) {
    final Map<String, Object> props = CollectionUtil.hashMap();
    props.put("server.version", statistics.getVersion());
    props.put("server.revision", statistics.getRevision());
    props.put("server.buildNumber", statistics.getBuildNumber());
    props.put("server.buildDate", statistics.getBuildDate());
    // The image server is asked on every request, so the answer reflects whether it is reachable
    // now. String.valueOf turns a missing property into the text "null" rather than putting a null
    // into the map.
    try {
      final Properties server = imageServer.getServerProps();
      props.put("imageServer.version", String.valueOf(server.getProperty("version")));
      props.put("imageServer.buildDate", String.valueOf(server.getProperty("buildDate")));
    } catch (ImageAccessException e) {
      // Logged at SEVERE with its stack trace, because the client only sees the short warning.
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      props.put("warning", "Image server is unavailable");
    }
    return PropsHandler.propsResponse(request, props, CacheEnum.OFF);
  }
}
