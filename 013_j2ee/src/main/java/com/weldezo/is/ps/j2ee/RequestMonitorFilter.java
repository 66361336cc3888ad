package com.weldezo.is.ps.j2ee;

import com.weldezo.is.mbeans.catalina.MonitorStatProvider;
import com.weldezo.is.monitor.util.Util;
import com.weldezo.is.util.collections.CollectionUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Records the requests the servlets leave their tracking attributes on (ProcessingStatus, ParseTime, FetchTime,
 * SendTime, ...) into the monitor's statistics once the response is written: its time (parse, fetch and send), its
 * length, its status, an error where ProcessingStatus is not 0, the requests running when it came (all and those
 * for its path), and the values of the monitor's selector keys among its attributes.
 */
public class RequestMonitorFilter implements Filter {

  @NotNull
  private final MonitorStatProvider monitor;
  private final Map<String, Integer> runningByPath = CollectionUtil.map();
  private int running;

  public RequestMonitorFilter(@NotNull MonitorStatProvider monitor) {
    this.monitor = monitor;
  }

  public void init(FilterConfig config) {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    final HttpServletRequest req = (HttpServletRequest) request;
    final String reqPath = Util.parseRequestPath(req.getRequestURI());
    final int overlap;
    final int reqPathOverlap;
    synchronized (this) {
      overlap = running++;
      final Integer pathRunning = runningByPath.get(reqPath);
      reqPathOverlap = pathRunning == null ? 0 : pathRunning;
      runningByPath.put(reqPath, reqPathOverlap + 1);
    }
    try {
      chain.doFilter(request, response);
    } finally {
      synchronized (this) {
        running--;
        final int pathRunning = runningByPath.remove(reqPath) - 1;
        if (pathRunning > 0) {
          runningByPath.put(reqPath, pathRunning);
        }
      }
    }
    final Integer processingStatus = (Integer) req.getAttribute("ProcessingStatus");
    if (processingStatus != null) {
      final Map<String, String> selectorValues = CollectionUtil.map();
      for (String key : monitor.getSelectorKeys()) {
        final Object value = req.getAttribute(key);
        if (value != null) {
          selectorValues.put(key, value.toString());
        }
      }
      final String length = ((HttpServletResponse) response).getHeader("Content-Length");
      final String context = req.getContextPath().isEmpty() ? "/" : req.getContextPath();
      monitor.addRequest(context, selectorValues, time(req, "ParseTime") + time(req, "FetchTime") + time(req, "SendTime"),
                         length == null ? 0 : Long.parseLong(length), overlap, reqPathOverlap, reqPath,
                         ((HttpServletResponse) response).getStatus(), processingStatus != 0);
    }
  }

  private static long time(HttpServletRequest req, String attribute) {
    final Long time = (Long) req.getAttribute(attribute);
    return time == null ? 0 : time;
  }

  public void destroy() {
  }
}
