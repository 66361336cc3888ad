/*
 * Keeps, for each selector key and selector value, at most ten requests ordered slowest first, in
 * nested maps created on first use. Each update appends the request, re-sorts by descending
 * response time and cuts the list back to ten. The ContextConfig overload passes one request to
 * the totals and to each selector whose config records RESPONSE_TIME. The merge methods send
 * collected lists, or their map form, through the same update, so the limit and order still hold.
 * The getters return new lists and maps.
 */
package com.weldezo.is.monitor.util;

import com.weldezo.is.monitor.util.config.ContextConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The most expensive (slowest) requests of an interval, per selector key and value (null and null
 * for all requests), slowest first.
 */
public class ResponseTimeData {
  private static final int MAX_MOST_EXPENSIVE_REQUESTS = 10;

  /**
   * The outer key is the selector key and the inner key is the selector value. HashMap accepts
   * null for both, and null with null holds the totals.
   */
  private final Map<String, Map<String, List<RequestInfo>>> mostExpensiveRequests =
      new HashMap<String, Map<String, List<RequestInfo>>>();

  public void updateMostExpensiveRequests(@NotNull RequestInfo requestInfo, @Nullable String selectorKey,
                                          @Nullable String selectorValue) {
    Map<String, List<RequestInfo>> valueMap = mostExpensiveRequests.get(selectorKey);
    if (valueMap == null) {
      valueMap = new HashMap<String, List<RequestInfo>>();
      mostExpensiveRequests.put(selectorKey, valueMap);
    }
    List<RequestInfo> list = valueMap.get(selectorValue);
    if (list == null) {
      list = new ArrayList<RequestInfo>();
      valueMap.put(selectorValue, list);
    }
    list.add(requestInfo);
    // Example: with ten entries of 100 to 1000 ms, a 50 ms request sorts last and is removed,
    // while a 2000 ms one goes first and pushes out the 100 ms entry.
    Collections.sort(list, BY_RESPONSE_TIME);
    while (list.size() > MAX_MOST_EXPENSIVE_REQUESTS) {
      list.remove(list.size() - 1);
    }
  }

  /**
   * Keeps the request for all requests and for each selector that records RESPONSE_TIME.
   */
  public void updateMostExpensiveRequests(@NotNull RequestInfo requestInfo, @Nullable ContextConfig contextConfig,
                                          @NotNull Map<String, String> selectorValues) {
    Map<String, String> recording = SelectorConfig.recordingSelectorValues(contextConfig, selectorValues,
                                                                           SelectorConfig.StandardDataPoint.RESPONSE_TIME);
    for (Map.Entry<String, String> entry : recording.entrySet()) {
      updateMostExpensiveRequests(requestInfo, entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  public List<Map<String, Object>> getMostExpensiveRequestsAsMap(@Nullable String selectorKey, @Nullable String selectorValue) {
    List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
    for (RequestInfo requestInfo : getMostExpensiveRequests(selectorKey, selectorValue)) {
      result.add(requestInfo.toMap());
    }
    return result;
  }

  @NotNull
  public List<RequestInfo> getMostExpensiveRequests(@Nullable String selectorKey, @Nullable String selectorValue) {
    Map<String, List<RequestInfo>> valueMap = mostExpensiveRequests.get(selectorKey);
    // An unknown key or value yields an empty list. A known one yields a copy, so callers can't
    // alter the stored list or its order.
    if (valueMap == null || !valueMap.containsKey(selectorValue)) {
      return new ArrayList<RequestInfo>();
    }
    return new ArrayList<RequestInfo>(valueMap.get(selectorValue));
  }

  @NotNull
  public Map<String, List<Map<String, Object>>> getMostExpensiveRequestsAsMap(@Nullable String selectorKey) {
    Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
    Map<String, List<RequestInfo>> valueMap = mostExpensiveRequests.get(selectorKey);
    if (valueMap != null) {
      for (String selectorValue : valueMap.keySet()) {
        // Each value's list goes through the two-argument method, so every RequestInfo becomes a
        // new map via toMap.
        result.put(selectorValue, getMostExpensiveRequestsAsMap(selectorKey, selectorValue));
      }
    }
    return result;
  }

  public void mergeMostExpensiveRequests(@Nullable String selectorKey, @Nullable String selectorValue,
                                         @NotNull List<RequestInfo> requestInfo) {
    for (RequestInfo info : requestInfo) {
      updateMostExpensiveRequests(info, selectorKey, selectorValue);
    }
  }

  public void mergeMostExpensiveRequestsFromMap(@Nullable String selectorKey, @Nullable String selectorValue,
                                                @NotNull List<Map<String, Object>> requestList) {
    for (Map<String, Object> map : requestList) {
      updateMostExpensiveRequests(RequestInfo.requestInfo(map), selectorKey, selectorValue);
    }
  }

  // PRIVATE

  private static final Comparator<RequestInfo> BY_RESPONSE_TIME = new Comparator<RequestInfo>() {
    public int compare(RequestInfo o1, RequestInfo o2) {
      // The reversed comparison puts larger response times first. Equal times compare as 0, and
      // Collections.sort is stable, so among ties the earlier request stays ahead and the newest
      // is dropped first.
      return o1.responseTime < o2.responseTime ? 1 : o1.responseTime > o2.responseTime ? -1 : 0;
    }
  };
}
