package com.weldezo.is.monitor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;

public class Util {

  /**
   * The request path under which the overlap of requests for the same path is counted: the
   * request URI with its %-escapes decoded (UTF-8), or the URI as it is where they are malformed.
   */
  @NotNull
  public static String parseRequestPath(@NotNull String requestURI) {
    try {
      return URLDecoder.decode(requestURI.replace("+", "%2B"), "UTF-8");
    } catch (IllegalArgumentException e) {
      return requestURI;
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  private Util() {
  }
}
