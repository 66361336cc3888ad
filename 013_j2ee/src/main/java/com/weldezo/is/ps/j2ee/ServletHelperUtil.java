package com.weldezo.is.ps.j2ee;

import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * What the servlets read from a request, and the tracking attributes they leave on it for the
 * container's access log.
 */
public class ServletHelperUtil {

  /**
   * The path after the servlet's path, without its leading slash: "acme/shoes/red" of
   * "/image/acme/shoes/red".
   */
  @NotNull
  public static String getNetPath(@NotNull HttpServletRequest req) {
    final String pathInfo = req.getPathInfo();
    return pathInfo == null ? "" : pathInfo.replaceFirst("^/+", "");
  }

  /**
   * The net path made absolute, as the request context looks it up: a record missing from the catalog the path
   * names stands in that catalog, whose rules may rewrite it onto a record. An empty path, which asks for the
   * server props, stays empty.
   */
  @NotNull
  public static String absoluteNetPath(@NotNull String netPath) {
    return netPath.isEmpty() || netPath.startsWith("/") ? netPath : '/' + netPath;
  }

  /**
   * The query as the client sent it, "" for none.
   */
  @NotNull
  public static String netQuery(@NotNull HttpServletRequest req) {
    final String query = req.getQueryString();
    return query == null ? "" : query;
  }

  /**
   * The host name the client asked for.
   */
  @NotNull
  public static String domain(@NotNull HttpServletRequest req) {
    return req.getServerName();
  }

  /**
   * The company a catalog belongs to, as the access log names it: the catalog's root id.
   */
  @NotNull
  public static String companyName(@NotNull String rootId) {
    return rootId;
  }

  /**
   * Logs a request's error: its URL and message, the stack at FINE.
   */
  public static void logError(@NotNull Logger logger, @NotNull HttpServletRequest req, @NotNull Throwable e) {
    logger.log(Level.WARNING, "Request " + req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString())
                              + " failed: " + e.getMessage());
    logger.log(Level.FINE, "Reason", e);
  }

  /**
   * ProcessingStatus (0 for a success, 1 not found, 2 refused, 3 failed, 4 unavailable), the times
   * of parsing, fetching and sending, the server cache's use, and the body's digest and type.
   */
  public static void setAttributes(@NotNull HttpServletRequest req, @NotNull Response response,
                                   @NotNull ProcessingStatus status) {
    final int code = response.getStatus();
    req.setAttribute("ProcessingStatus", code == 503 ? 4 : code == 500 ? 3 : code == 403 ? 2 : code == 404 ? 1 : 0);
    req.setAttribute("ParseTime", status.getParsedTime() - status.getCreatedTime());
    req.setAttribute("FetchTime", status.getFetchedTime() - status.getParsedTime());
    req.setAttribute("SendTime", status.getSentTime() - status.getFetchedTime());
    req.setAttribute("CacheUse", response.getServerCacheUse());
    final ResponseData data = response.getData();
    if (data != null) {
      req.setAttribute("Digest", data.getDigest());
      req.setAttribute("ContentType", data.getContentType());
    }
    if (response.getRequestType() != null) {
      req.setAttribute("ReqType", response.getRequestType());
    }
    if (response.getException() != null) {
      req.setAttribute("Exception", response.getException());
    }
  }

  private ServletHelperUtil() {
  }
}
