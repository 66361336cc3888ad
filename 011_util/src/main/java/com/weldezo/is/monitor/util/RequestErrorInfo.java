/*
 * Accumulates the errors that share one error key. add sums the counts and replaces the last
 * request and its custom error values with the latest ones, so only the most recent request is
 * kept. toMap and requestErrorInfo convert to and from the string-keyed map form under the
 * constants' names. In that form the last request is nested as its own map.
 */
package com.weldezo.is.monitor.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The errors of one kind (one error key) seen for a selector value: how many, and the last
 * request with its custom error values.
 */
public class RequestErrorInfo {
  public static final String ERROR_KEY = "ERROR_KEY";
  public static final String COUNT = "COUNT";
  public static final String LAST_REQUEST = "LAST_REQUEST";
  public static final String ERROR_VALUES = "ERROR_VALUES";

  @NotNull
  public final String errorKey;

  public int getCount() {
    return count;
  }

  @NotNull
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(ERROR_KEY, errorKey);
    map.put(COUNT, count);
    map.put(LAST_REQUEST, lastRequest.toMap());
    map.put(ERROR_VALUES, errorValues);
    return map;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  static RequestErrorInfo requestErrorInfo(@NotNull Map<String, Object> map) {
    // The fresh instance starts at count 0, so add restores the stored count unchanged. A map
    // without COUNT fails when the null Integer is unboxed to int.
    RequestErrorInfo info = new RequestErrorInfo((String) map.get(ERROR_KEY));
    info.add((Integer) map.get(COUNT), RequestInfo.requestInfo((Map<String, Object>) map.get(LAST_REQUEST)),
             (Map<String, String>) map.get(ERROR_VALUES));
    return info;
  }

  RequestErrorInfo(@NotNull String errorKey) {
    this.errorKey = errorKey;
  }

  /**
   * count is added, not set. Two calls with 3 and then 2 give 5, while lastRequest and errorValues
   * take the second call's values, even a null map.
   */
  void add(int count, @NotNull RequestInfo request, @Nullable Map<String, String> errorValues) {
    this.count += count;
    this.lastRequest = request;
    this.errorValues = errorValues;
  }

  int count;

  RequestInfo lastRequest;

  @Nullable
  Map<String, String> errorValues;
}
