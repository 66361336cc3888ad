package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.cache.CacheAccess;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The image rendering of the platform server: renders vignettes with the materials applied to
 * their objects, in sessions (id=) that remember the previous request, and as embedded ir{...}
 * layers of image requests.
 */
public interface ImageRendering {

  /**
   * Registers the renderer that sources of the prefix are handed to.
   */
  void addEmbeddedProvider(@NotNull String prefix, @NotNull EmbeddedProvider provider);

  /**
   * The session named by the query's id=, held until the access is released; none without one.
   */
  @NotNull
  Option<CacheAccess> getSessionAccess(@NotNull Query query) throws ApplicationException;

  /**
   * The net path of the session's previous request where the path is empty or names its catalog.
   */
  @NotNull
  String resolveNetPath(@NotNull Option<Session> session, @NotNull String netPath);

  @NotNull
  Response getResponse(@NotNull ProcessingStatus status, @NotNull Option<Session> session,
                       @NotNull RequestContext context, @NotNull String netPath, @NotNull String query,
                       @NotNull RuleSetResults ruleSetResults, @NotNull HttpServletRequest req)
    throws ApplicationException;

  /**
   * The catalog's error image, null where its record has no image.
   */
  @Nullable
  Response getErrorResponse(@NotNull RequestContext context, @NotNull String errorImagePath)
    throws CatalogException, ImageAccessException;

  /**
   * The request compiled into SLENG for embedding into another request.
   */
  @NotNull
  EmbeddedRequest parseEmbeddedRequest(@NotNull RequestContext context, @NotNull String servletPath,
                                       @NotNull String netPath, @NotNull String query,
                                       @NotNull String remoteAddress, boolean doComments)
    throws ApplicationException;

  void setCacheExpiration(long ttl);

  long getCacheExpiration();

  void destroy();
}
