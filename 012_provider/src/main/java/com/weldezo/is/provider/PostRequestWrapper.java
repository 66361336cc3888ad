/*
 * Makes a form POST look like a GET: the constructor reads and trims the whole body once,
 * getQueryString joins it to the URL's query, and each parameter method parses that combined query
 * again. Parameters keep first-seen order, each name collecting all its values in query order with
 * the URL's part first. The body must still be unread when the wrapper is built.
 */
package com.weldezo.is.provider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A POST request as the GET request of the same query: its form body, read at construction, is appended to the
 * URL's query string, and the parameters are those of that query.
 */
public class PostRequestWrapper extends HttpServletRequestWrapper {

  @NotNull
  private final String body;

  public PostRequestWrapper(@NotNull HttpServletRequest request) throws IOException {
    super(request);
    // ISO-8859-1 maps each byte to one char, so the body's bytes reach the query unchanged and are
    // decoded later as UTF-8 in decode.
    body = IOUtils.toString(request.getInputStream(), "ISO-8859-1").trim();
  }

  @Override
  public String getMethod() {
    // Reports GET, so code that branches on the method treats the request like a query request.
    return "GET";
  }

  @Override
  @Nullable
  public String getQueryString() {
    final String query = super.getQueryString();
    if (query == null || query.isEmpty()) {
      // URL query "a=1" and body "b=2" give "a=1&b=2"; with no URL query the body alone is used,
      // and with an empty body the URL query, null included, stays.
      return body.isEmpty() ? query : body;
    }
    return body.isEmpty() ? query : query + '&' + body;
  }

  @Override
  public String getParameter(String name) {
    final List<String> values = getParameters().get(name);
    // The first value wins, which is the URL's when both the URL and the body give the name.
    return values == null ? null : values.get(0);
  }

  @Override
  public String[] getParameterValues(String name) {
    final List<String> values = getParameters().get(name);
    return values == null ? null : values.toArray(new String[values.size()]);
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(getParameters().keySet());
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // A new map is built on each call, so changes a caller makes to it have no effect here.
    final Map<String, String[]> result = new LinkedHashMap<String, String[]>();
    for (Map.Entry<String, List<String>> entry : getParameters().entrySet()) {
      result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
    }
    return result;
  }

  @NotNull
  private Map<String, List<String>> getParameters() {
    final Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
    final String query = getQueryString();
    if (query != null) {
      // Empty pieces from "&&" or a trailing '&' are skipped; a piece without '=' gets the value
      // "", so "x&y=2" gives x [""] and y ["2"].
      for (String pair : query.split("&")) {
        if (!pair.isEmpty()) {
          final int eq = pair.indexOf('=');
          // Only the first '=' splits, so "a=b=c" gives name "a" with value "b=c".
          final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
          if (!result.containsKey(name)) {
            result.put(name, new ArrayList<String>());
          }
          result.get(name).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
      }
    }
    return result;
  }

  @NotNull
  private static String decode(@NotNull String text) {
    try {
      // URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws
      // IllegalArgumentException, and the raw text is returned then.
      return URLDecoder.decode(text, "UTF-8");
    } catch (IllegalArgumentException e) {
      return text;
    } catch (UnsupportedEncodingException e) {
      // Every Java runtime supports UTF-8, so this branch is not reached.
      throw new AssertionError(e);
    }
  }
}
