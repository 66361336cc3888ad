/*
 * Keeps two views of the same RequestErrorInfo objects. The first is a three-level map from
 * selector key to selector value to error key. The second is, per key and value, a list of at most
 * ten of those objects sorted by count, highest first. Recording a request (addError with a
 * selector map) and merging another interval (mergeErrorsFromMap) each get or create the entry
 * through errorInfo, add to it, then pass it to updateMostNumerousErrors to re-sort the list. The
 * getters turn entries into maps with toMap and return new collections, never the internal lists.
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
 * The errors of an interval, per selector key and value (null and null for all requests), each
 * kind counted under its error key, and the most numerous kinds kept in order.
 */
public class ErrorData {
  /**
   * The length limit of each most-numerous list; after a sort, entries past the tenth are dropped.
   */
  private static final int MAX_MOST_NUMEROUS_ERRORS = 10;

  /**
   * Selector key → selector value → error key → entry. HashMap allows the null key and value used
   * for the all-requests row.
   */
  private final Map<String, Map<String, Map<String, RequestErrorInfo>>> errors =
      new HashMap<String, Map<String, Map<String, RequestErrorInfo>>>();
  /**
   * Holds the same objects as errors, so a count added through one view shows in the other.
   */
  private final Map<String, Map<String, List<RequestErrorInfo>>> mostNumerousErrors =
      new HashMap<String, Map<String, List<RequestErrorInfo>>>();

  /**
   * Counts the error for all requests and for each selector that records NUM_ERRORS.
   */
  public void addError(@NotNull RequestInfo requestInfo, @Nullable ContextConfig contextConfig,
                       @NotNull Map<String, String> selectorValues, @NotNull Map<String, String> customErrorValues) {
    // Each pair returned by recording gets its own count and its own most-numerous update.
    for (Map.Entry<String, String> entry : recording(contextConfig, selectorValues).entrySet()) {
      RequestErrorInfo errorInfo = addError(requestInfo, entry.getKey(), entry.getValue(), customErrorValues);
      updateMostNumerousErrors(errorInfo, entry.getKey(), entry.getValue());
    }
  }

  /**
   * Adds without touching the most-numerous lists. A caller using this overload alone must call
   * updateMostNumerousErrors afterwards, as the overload above does, or the lists miss the error.
   */
  @NotNull
  public RequestErrorInfo addError(@NotNull RequestInfo requestInfo, @Nullable String selectorKey,
                                   @Nullable String selectorValue, @Nullable Map<String, String> customDataPointValues) {
    RequestErrorInfo errorInfo = errorInfo(selectorKey, selectorValue, requestInfo.getErrorKey());
    // Counts one per request and keeps the request as the entry's latest.
    errorInfo.add(1, requestInfo, customDataPointValues);
    return errorInfo;
  }

  public void updateMostNumerousErrors(@NotNull RequestErrorInfo errorInfo, @Nullable String selectorKey,
                                       @Nullable String selectorValue) {
    Map<String, List<RequestErrorInfo>> valueMap = mostNumerousErrors.get(selectorKey);
    if (valueMap == null) {
      valueMap = new HashMap<String, List<RequestErrorInfo>>();
      mostNumerousErrors.put(selectorKey, valueMap);
    }
    List<RequestErrorInfo> list = valueMap.get(selectorValue);
    if (list == null) {
      list = new ArrayList<RequestErrorInfo>();
      valueMap.put(selectorValue, list);
    }
    // The same entry is passed again each time its count rises, so this check keeps it from
    // appearing twice.
    if (!list.contains(errorInfo)) {
      list.add(errorInfo);
    }
    // Counts change in place, so the list is re-sorted on every call. For example, counts 5 and 3
    // swap once the second reaches 6. Collections.sort is stable, so ties keep their earlier
    // order.
    Collections.sort(list, BY_COUNT);
    // A kind trimmed off here can come back later, because errors still holds it and its next
    // update adds it again.
    while (list.size() > MAX_MOST_NUMEROUS_ERRORS) {
      list.remove(list.size() - 1);
    }
  }

  /**
   * Updates the lists for an entry already counted, under each selector that records NUM_ERRORS.
   */
  public void updateMostNumerousErrors(@NotNull RequestErrorInfo errorInfo, @Nullable ContextConfig contextConfig,
                                       @NotNull Map<String, String> selectorValues) {
    for (Map.Entry<String, String> entry : recording(contextConfig, selectorValues).entrySet()) {
      updateMostNumerousErrors(errorInfo, entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  public List<Map<String, Object>> getMostNumerousErrorsAsMap(@Nullable String selectorKey, @Nullable String selectorValue) {
    List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
    for (RequestErrorInfo errorInfo : getMostNumerousErrors(selectorKey, selectorValue)) {
      result.add(errorInfo.toMap());
    }
    return result;
  }

  @NotNull
  public Map<String, List<Map<String, Object>>> getMostNumerousErrorsAsMap(@Nullable String selectorKey) {
    Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
    Map<String, List<RequestErrorInfo>> valueMap = mostNumerousErrors.get(selectorKey);
    if (valueMap != null) {
      for (String selectorValue : valueMap.keySet()) {
        result.put(selectorValue, getMostNumerousErrorsAsMap(selectorKey, selectorValue));
      }
    }
    return result;
  }

  /**
   * The maxErrors most numerous kinds of error, by error key.
   */
  @NotNull
  public Map<String, Map<String, Object>> getErrorsAsMap(@Nullable String selectorKey, @Nullable String selectorValue, int maxErrors) {
    Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
    Map<String, Map<String, RequestErrorInfo>> valueMap = errors.get(selectorKey);
    if (valueMap != null && valueMap.containsKey(selectorValue)) {
      // Sorts a copy of all kinds, not the bounded list. With maxErrors 3 and counts 9, 7, 4, 2,
      // 1, the result holds the first three.
      List<RequestErrorInfo> list = new ArrayList<RequestErrorInfo>(valueMap.get(selectorValue).values());
      Collections.sort(list, BY_COUNT);
      for (RequestErrorInfo errorInfo : list.subList(0, Math.min(maxErrors, list.size()))) {
        result.put(errorInfo.errorKey, errorInfo.toMap());
      }
    }
    return result;
  }

  @NotNull
  public Map<String, Map<String, Map<String, Object>>> getErrorsAsMap(@Nullable String selectorKey, int maxErrors) {
    Map<String, Map<String, Map<String, Object>>> result = new HashMap<String, Map<String, Map<String, Object>>>();
    Map<String, Map<String, RequestErrorInfo>> valueMap = errors.get(selectorKey);
    if (valueMap != null) {
      for (String selectorValue : valueMap.keySet()) {
        result.put(selectorValue, getErrorsAsMap(selectorKey, selectorValue, maxErrors));
      }
    }
    return result;
  }

  @NotNull
  public Map<String, Map<String, Map<String, Map<String, Object>>>> getAllErrorsAsMap(int maxErrors) {
    Map<String, Map<String, Map<String, Map<String, Object>>>> result =
        new HashMap<String, Map<String, Map<String, Map<String, Object>>>>();
    // Includes the null key of the all-requests row when it has been recorded.
    for (String selectorKey : errors.keySet()) {
      result.put(selectorKey, getErrorsAsMap(selectorKey, maxErrors));
    }
    return result;
  }

  /**
   * Adds the counts of an error map (as made by getErrorsAsMap) to this interval's.
   */
  public void mergeErrorsFromMap(@NotNull Map<String, Map<String, Object>> errorMap, @Nullable String selectorKey,
                                 @Nullable String selectorValue) {
    for (Map<String, Object> map : errorMap.values()) {
      // Rebuilds the entry from its map, then adds its count to the entry with the same error key
      // here. For example, 4 here plus 3 in the map gives 7, and the latest request becomes the
      // map's.
      RequestErrorInfo other = RequestErrorInfo.requestErrorInfo(map);
      RequestErrorInfo errorInfo = errorInfo(selectorKey, selectorValue, other.errorKey);
      errorInfo.add(other.count, other.lastRequest, other.errorValues);
      updateMostNumerousErrors(errorInfo, selectorKey, selectorValue);
    }
  }

  @NotNull
  public List<RequestErrorInfo> getMostNumerousErrors(@Nullable String selectorKey, @Nullable String selectorValue) {
    Map<String, List<RequestErrorInfo>> valueMap = mostNumerousErrors.get(selectorKey);
    if (valueMap == null || !valueMap.containsKey(selectorValue)) {
      return new ArrayList<RequestErrorInfo>();
    }
    // Returns a copy, so callers cannot reorder or trim the kept list.
    return new ArrayList<RequestErrorInfo>(valueMap.get(selectorValue));
  }

  // PRIVATE

  private static final Comparator<RequestErrorInfo> BY_COUNT = new Comparator<RequestErrorInfo>() {
    public int compare(RequestErrorInfo o1, RequestErrorInfo o2) {
      // Descending by count, with the larger count first.
      return o2.getCount() - o1.getCount();
    }
  };

  @NotNull
  private static Map<String, String> recording(@Nullable ContextConfig contextConfig, @NotNull Map<String, String> selectorValues) {
    // Selects only the selector values whose configuration records the NUM_ERRORS data point.
    return SelectorConfig.recordingSelectorValues(contextConfig, selectorValues, SelectorConfig.StandardDataPoint.NUM_ERRORS);
  }

  @NotNull
  private RequestErrorInfo errorInfo(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull String errorKey) {
    // Gets or creates each of the three levels in turn, so it never returns null and a new kind
    // starts at zero before the caller adds to it.
    Map<String, Map<String, RequestErrorInfo>> valueMap = errors.get(selectorKey);
    if (valueMap == null) {
      valueMap = new HashMap<String, Map<String, RequestErrorInfo>>();
      errors.put(selectorKey, valueMap);
    }
    Map<String, RequestErrorInfo> errorMap = valueMap.get(selectorValue);
    if (errorMap == null) {
      errorMap = new HashMap<String, RequestErrorInfo>();
      valueMap.put(selectorValue, errorMap);
    }
    RequestErrorInfo errorInfo = errorMap.get(errorKey);
    if (errorInfo == null) {
      errorInfo = new RequestErrorInfo(errorKey);
      errorMap.put(errorKey, errorInfo);
    }
    return errorInfo;
  }
}
