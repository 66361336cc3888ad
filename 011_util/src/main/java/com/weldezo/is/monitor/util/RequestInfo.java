package com.weldezo.is.monitor.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One finished request as kept among the most expensive requests and with the errors. As a map
 * (the form of the stat maps) its fields are held under the constants' names.
 */
public class RequestInfo {
  public static final String REQ_PATH = "REQ_PATH";
  public static final String STATUS = "STATUS";
  public static final String RESPONSE_TIME = "RESPONSE_TIME";
  public static final String ERROR = "ERROR";

  @NotNull
  public final String reqPath;

  public final int status;

  public final long responseTime;

  /**
   * What went wrong, if the request failed.
   */
  @Nullable
  public final String error;

  @NotNull
  public static RequestInfo requestInfo(@NotNull String reqPath, int status, long responseTime, @Nullable String error) {
    return new RequestInfo(reqPath, status, responseTime, error);
  }

  @NotNull
  public static RequestInfo requestInfo(@NotNull Map<String, Object> map) {
    return new RequestInfo((String) map.get(REQ_PATH), (Integer) map.get(STATUS), (Long) map.get(RESPONSE_TIME),
                           (String) map.get(ERROR));
  }

  /**
   * Errors of the same kind share this key: the error text, else the status code.
   */
  @NotNull
  public String getErrorKey() {
    return error != null ? error : Integer.toString(status);
  }

  @NotNull
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(REQ_PATH, reqPath);
    map.put(STATUS, status);
    map.put(RESPONSE_TIME, responseTime);
    map.put(ERROR, error);
    return map;
  }

  @Override
  @NotNull
  public String toString() {
    return toMap().toString();
  }

  private RequestInfo(@NotNull String reqPath, int status, long responseTime, @Nullable String error) {
    this.reqPath = reqPath;
    this.status = status;
    this.responseTime = responseTime;
    this.error = error;
  }
}
