package com.weldezo.is.ps.j2ee;

import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.ps.j2ee.httpproxy.HttpProxyResponse;
import com.weldezo.is.ps.j2ee.httpproxy.HttpProxyResponseRemote;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.parsers.EnumParser;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks another server (its base URL, e.g. http://origin:8080; none when empty) for the static content whose file
 * is missing here, with the request's path and query, and hands its answer on.
 */
public class ErrorRedirect {
  private static final Logger LOGGER = Logger.getLogger(ErrorRedirect.class.getName());

  @NotNull
  private final String serverUrl;
  @NotNull
  private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

  public ErrorRedirect(@NotNull String serverUrl) {
    this.serverUrl = serverUrl.trim().replaceFirst("/+$", "");
  }

  /**
   * Whether the request goes to the other server: there is one, the request failed for a missing static content
   * file (not for its record or user type) and its query does not say debug=no_redirect.
   */
  public boolean willRedirectStaticRequest(@Nullable String query, @NotNull Throwable e, boolean missingStaticContent) {
    if (serverUrl.isEmpty() || !missingStaticContent) {
      return false;
    }
    try {
      return new ServletRequestAccess(query == null ? "" : query).getCustom("DEBUG_INFO", DebugInfoEnum.NONE,
          EnumParser.enumParser(DebugInfoEnum.class, false)) != DebugInfoEnum.NO_REDIRECT;
    } catch (ParameterException pe) {
      return true;
    }
  }

  /**
   * The other server's answer to a GET of the request's path and query, null when it cannot be asked.
   */
  @Nullable
  public HttpProxyResponse send(@NotNull HttpServletRequest request) {
    final GetMethod method = new GetMethod(serverUrl + request.getRequestURI());
    method.setQueryString(request.getQueryString());
    method.setFollowRedirects(false);
    try {
      client.executeMethod(method);
      return new HttpProxyResponseRemote(method);
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Error redirect of " + request.getRequestURI() + " to " + serverUrl + " failed", e);
      method.releaseConnection();
      return null;
    }
  }
}
