/*
 * Collects request statistics for one time interval, keyed first by a selector key and then by a
 * selector value, where the null/null pair holds the interval-wide totals. addRequest adds each
 * request to those totals. When a ContextConfig and selector values are given, it also updates the
 * per-selector counters that each selector's configured standard data points ask for, and counts
 * the custom data point values. getStatMap flattens the eight counter maps and the custom counts
 * into selector → selector value → stat name → value maps, and stamps each leaf with the
 * interval's start and end times. addStatMap and the static merge methods read maps of that shape
 * back and sum them, so results from several sources can be combined. Error and expensive-request
 * tracking is forwarded to the ErrorData and ResponseTimeData held by this object.
 */
package com.weldezo.is.monitor.util;

import com.weldezo.is.monitor.util.config.ContextConfig;
import com.weldezo.is.monitor.util.config.CustomDataPointConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds mutable counters with no locking, so the surrounding code decides how instances are shared
 * between callers.
 */
public class IntervalData {
  /**
   * The constant names double as the string keys of a stat map, because every writer and reader
   * uses name().
   */
  public enum StatKeys {
    INTERVAL_START_TIME,
    INTERVAL_END_TIME,
    NUM_TOTAL_REQUESTS,
    NUM_STATUS_CODES,
    TOTAL_RESPONSE_TIME,
    CUSTOM_RESPONSE_TIME,
    TOTAL_BYTES,
    TOTAL_OVERLAP,
    NUM_TOTAL_ERRORS,
    NUM_CUSTOM_RESPONSE_TIME_REQUESTS;

    /**
     * Filled once, when the enum class initialises, with the name of each constant;
     * getCustomDataPointValuesFromStatMap uses it to tell built-in stats apart from custom keys.
     */
    public static final Set<String> STAT_KEYS = new HashSet<String>() {{
      for (StatKeys key : StatKeys.values()) {
        add(key.toString());
      }
    }};
  }

  /**
   * Interval bounds, fixed at construction, copied into every stat map this object builds and used
   * by getIntervalDuration.
   */
  private final long startTime;
  private final long endTime;

  /**
   * Each counter map is keyed by selector key and then by selector value; HashMap allows null
   * keys, so numTotalRequests.get(null).get(null) is the request count for the whole interval.
   */
  private Map<String, Map<String, Integer>> numTotalRequests = new HashMap<String, Map<String, Integer>>();
  /**
   * Each array has STATUS_CODES_ARRAY_LENGTH buckets indexed by status / 100, so bucket 2 counts
   * 2xx responses.
   */
  private Map<String, Map<String, int[]>> statusCodes = new HashMap<String, Map<String, int[]>>();
  private Map<String, Map<String, Long>> totalBytes = new HashMap<String, Map<String, Long>>();
  private Map<String, Map<String, Long>> totalResponseTime = new HashMap<String, Map<String, Long>>();
  private Map<String, Map<String, Long>> customResponseTime = new HashMap<String, Map<String, Long>>();
  private Map<String, Map<String, Integer>> totalOverlap = new HashMap<String, Map<String, Integer>>();
  private Map<String, Map<String, Integer>> numTotalErrors = new HashMap<String, Map<String, Integer>>();
  private Map<String, Map<String, Integer>> numCustomResponseTimeRequests = new HashMap<String, Map<String, Integer>>();

  // custom data points
  private Map<String, Map<String, Map<String, Map<String, Integer>>>> customDataPoints = new HashMap<String, Map<String, Map<String, Map<String, Integer>>>>();

  // the most expensive requests and errors for this interval
  private ErrorData errorData = new ErrorData();
  /**
   * Error details and expensive-request tracking are handed to these two objects; the counters
   * above hold only numbers.
   */
  private ResponseTimeData responseTimeData = new ResponseTimeData();

  // any custom data that has been associated with requests
  private CustomData customData = new CustomData();

  // amount of values in the status codes array (0xx, 1xx, 2xx, etc)
  private static final int STATUS_CODES_ARRAY_LENGTH = 7;

  /**
   * Used only by mergeStats, to warn when two stat maps come from different intervals.
   */
  private static final Logger LOGGER = Logger.getLogger(IntervalData.class.getName());

  /**
   * The bounds are stored as given, with no check that endTime is after startTime.
   */
  public IntervalData(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * Returns 0 when either the selector key or the selector value has no entry, so an unseen
   * selector reads the same as one with no requests.
   */
  public int getNumTotalRequests(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getIntFromMap(selectorKey, selectorValue, numTotalRequests);
  }

  public int getNumCustomResponseTimeRequests(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getIntFromMap(selectorKey, selectorValue, numCustomResponseTimeRequests);
  }

  /**
   * Returns the stored inner map itself rather than a copy; the update methods depend on this and
   * change its entries in place.
   */
  @Nullable
  public Map<String, Integer> getNumTotalRequests(@Nullable String selector) {
    return numTotalRequests.get(selector);
  }

  @Nullable
  public Map<String, Integer> getNumTotalErrors(@Nullable String selector) {
    return numTotalErrors.get(selector);
  }

  @Nullable
  public Map<String, Integer> getNumCustomResponseTimeRequests(@Nullable String selector) {
    return numCustomResponseTimeRequests.get(selector);
  }

  public long getTotalBytes(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getLongFromMap(selectorKey, selectorValue, totalBytes);
  }

  /**
   * Reads the same totalBytes map as getTotalBytes but returns the whole inner map, and is the
   * lookup updateTotalBytes starts from.
   */
  @Nullable
  public Map<String, Long> getNumTotalBytes(@Nullable String selector) {
    return totalBytes.get(selector);
  }

  public long getTotalResponseTime(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getLongFromMap(selectorKey, selectorValue, totalResponseTime);
  }

  public long getCustomResponseTime(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getLongFromMap(selectorKey, selectorValue, customResponseTime);
  }

  @Nullable
  public Map<String, Long> getTotalResponseTime(@Nullable String selector) {
    return totalResponseTime.get(selector);
  }

  /**
   * Despite its name, reads customResponseTime; updateCustomResponseTime uses it to fetch the
   * inner map it adds to.
   */
  @Nullable
  public Map<String, Long> getSuccessfulResponseTime(@Nullable String selector) {
    return customResponseTime.get(selector);
  }

  public int getTotalOverlap(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getIntFromMap(selectorKey, selectorValue, totalOverlap);
  }

  @Nullable
  public Map<String, Integer> getTotalOverlap(@Nullable String selector) {
    return totalOverlap.get(selector);
  }

  /**
   * Unlike the int and long getters, gives null rather than zeros when no status was recorded for
   * the pair, so callers must check before indexing.
   */
  @Nullable
  public int[] getStatusCodes(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getArrayFromMap(selectorKey, selectorValue, statusCodes);
  }

  public int getNumTotalErrors(@Nullable String selectorKey, @Nullable String selectorValue) {
    return getIntFromMap(selectorKey, selectorValue, numTotalErrors);
  }

  @Nullable
  public Map<String, int[]> getStatusCodes(@Nullable String selector) {
    return statusCodes.get(selector);
  }

  /**
   * Divides total response time by the request count; for example, 3 requests totalling 450 give
   * 150.0. The zero check returns 0.0 instead of the NaN that 0.0 / 0 would produce.
   */
  public double getAverageResponseTime(String selectorKey, String selectorValue) {
    if (getNumTotalRequests(selectorKey, selectorValue) == 0) {
      return 0.0;
    }
    return (double) getTotalResponseTime(selectorKey, selectorValue) / getNumTotalRequests(selectorKey, selectorValue);
  }

  /**
   * The divisor is the count of tracked requests, not all requests: 2 tracked requests totalling
   * 300 give 150.0 even if 5 requests arrived in the interval.
   */
  public double getAverageCustomResponseTime(String selectorKey, String selectorValue) {
    if (getNumCustomResponseTimeRequests(selectorKey, selectorValue) == 0) {
      return 0.0;
    }
    return (double) getCustomResponseTime(selectorKey, selectorValue) / getNumCustomResponseTimeRequests(selectorKey, selectorValue);
  }

  /**
   * Gives errors as a fraction of requests, from 0.0 to 1.0; for example, 2 errors in 8 requests
   * give 0.25.
   */
  public double getErrorRate(String selectorKey, String selectorValue) {
    if (getNumTotalRequests(selectorKey, selectorValue) == 0) {
      return 0;
    }
    return (double) getNumTotalErrors(selectorKey, selectorValue) / getNumTotalRequests(selectorKey, selectorValue);
  }

  /**
   * Treats the duration as milliseconds.
   */
  public double getRequestRate(String selectorKey, String selectorValue) {
    long duration = getIntervalDuration();
    // Integer division truncates to whole seconds before dividing: 2500 ms becomes 2 s, so 10
    // requests give 5.0, and any interval shorter than 1000 ms gives 0.0.
    long durationSeconds = duration / 1000;
    if (durationSeconds == 0) {
      return 0.0;
    }

    return (double) getNumTotalRequests(selectorKey, selectorValue) / durationSeconds;
  }

  /**
   * Average overlap per request, taken from the overlap total and the request count for the same
   * pair.
   */
  public double getAverageOverlap(String selectorKey, String selectorValue) {
    if (getNumTotalRequests(selectorKey, selectorValue) == 0) {
      return 0.0;
    }
    return (double) getTotalOverlap(selectorKey, selectorValue) / getNumTotalRequests(selectorKey, selectorValue);
  }

  /**
   * Every update method follows one pattern: fetch the inner map or create it, read the current
   * value or treat it as zero, store the sum, then put the inner map back. The final put is what
   * registers a newly created inner map; for an existing one it simply replaces the entry with
   * itself.
   */
  private void updateResponseTime(String selectorKey, String selectorValue, long requestTime) {
    Map<String, Long> currentResponseTimeMap = getTotalResponseTime(selectorKey);
    if (currentResponseTimeMap == null) {
      currentResponseTimeMap = new HashMap<String, Long>();
    }
    Long currentResponseTime = currentResponseTimeMap.get(selectorValue);
    if (currentResponseTime == null) {
      currentResponseTime = 0L;
    }
    currentResponseTimeMap.put(selectorValue, currentResponseTime + requestTime);
    // Without this put, the first update for a selector key would be written into a map that
    // nothing refers to and would be lost.
    this.totalResponseTime.put(selectorKey, currentResponseTimeMap);
  }

  private void updateCustomResponseTime(String selectorKey, String selectorValue, long requestTime) {
    Map<String, Long> currentResponseTimeMap = getSuccessfulResponseTime(selectorKey);
    if (currentResponseTimeMap == null) {
      currentResponseTimeMap = new HashMap<String, Long>();
    }
    Long currentResponseTime = currentResponseTimeMap.get(selectorValue);
    if (currentResponseTime == null) {
      currentResponseTime = 0L;
    }
    currentResponseTimeMap.put(selectorValue, currentResponseTime + requestTime);
    this.customResponseTime.put(selectorKey, currentResponseTimeMap);
  }

  private void updateTotalBytes(String selectorKey, String selectorValue, long bytes) {
    Map<String, Long> currentBytesMap = getNumTotalBytes(selectorKey);
    if (currentBytesMap == null) {
      currentBytesMap = new HashMap<String, Long>();
    }
    Long currentBytes = currentBytesMap.get(selectorValue);
    if (currentBytes == null) {
      currentBytes = 0L;
    }
    currentBytesMap.put(selectorValue, currentBytes + bytes);
    this.totalBytes.put(selectorKey, currentBytesMap);
  }

  /**
   * Called for the interval total and, from addRequest, under the selector key "ReqPath" with the
   * request path as the value.
   */
  private void updateOverlap(String selectorKey, String selectorValue, int overlap) {
    Map<String, Integer> currentOverlapMap = getTotalOverlap(selectorKey);
    if (currentOverlapMap == null) {
      currentOverlapMap = new HashMap<String, Integer>();
    }
    Integer currentOverlap = currentOverlapMap.get(selectorValue);
    if (currentOverlap == null) {
      currentOverlap = Integer.valueOf(0);
    }
    currentOverlapMap.put(selectorValue, currentOverlap + overlap);
    this.totalOverlap.put(selectorKey, currentOverlapMap);
  }

  /**
   * numRequests is 1 for a live request and a whole count when addStatMap folds in another
   * interval's totals.
   */
  private void updateTotalRequests(String selectorKey, String selectorValue, int numRequests) {
    Map<String, Integer> currentRequestsMap = getNumTotalRequests(selectorKey);
    if (currentRequestsMap == null) {
      currentRequestsMap = new HashMap<String, Integer>();
    }
    Integer currentRequests = currentRequestsMap.get(selectorValue);
    if (currentRequests == null) {
      currentRequests = 0;
    }
    currentRequestsMap.put(selectorValue, currentRequests + numRequests);
    this.numTotalRequests.put(selectorKey, currentRequestsMap);
  }

  /**
   * A numErrors of 0 still creates the entry, so after the first request the error total exists
   * and reads 0 rather than being absent.
   */
  private void updateNumErrors(String selectorKey, String selectorValue, int numErrors) {
    Map<String, Integer> currentErrorsMap = getNumTotalErrors(selectorKey);
    if (currentErrorsMap == null) {
      currentErrorsMap = new HashMap<String, Integer>();
    }
    Integer currentErrors = currentErrorsMap.get(selectorValue);
    if (currentErrors == null) {
      currentErrors = 0;
    }
    currentErrorsMap.put(selectorValue, currentErrors + numErrors);
    this.numTotalErrors.put(selectorKey, currentErrorsMap);
  }

  /**
   * Counts only requests whose response time was tracked; it is the divisor for
   * getAverageCustomResponseTime.
   */
  private void updateNumCustomResponseTimeRequests(String selectorKey, String selectorValue, int numRequests) {
    Map<String, Integer> currentRequestsMap = getNumCustomResponseTimeRequests(selectorKey);
    if (currentRequestsMap == null) {
      currentRequestsMap = new HashMap<String, Integer>();
    }
    Integer currentRequests = currentRequestsMap.get(selectorValue);
    if (currentRequests == null) {
      currentRequests = 0;
    }
    currentRequestsMap.put(selectorValue, currentRequests + numRequests);
    this.numCustomResponseTimeRequests.put(selectorKey, currentRequestsMap);
  }

  /**
   * Buckets a status by its hundreds digit.
   */
  private void updateStatusCodes(String selectorKey, String selectorValue, int status) {
    // For example, 404 gives index 4 and 200 gives 2; statuses from 0 to 699 each get the bucket
    // for their hundred.
    int index = (status / 100);

    Map<String, int[]> currentStatusCodesMap = getStatusCodes(selectorKey);
    if (currentStatusCodesMap == null) {
      currentStatusCodesMap = new HashMap<String, int[]>();
    }
    int[] currentStatusCodes = currentStatusCodesMap.get(selectorValue);
    if (currentStatusCodes == null) {
      currentStatusCodes = new int[STATUS_CODES_ARRAY_LENGTH];
    }
    // Any status of 700 or more is clamped into the last bucket, so 999 is counted at index 6.
    if (index > currentStatusCodes.length - 1) {
      index = currentStatusCodes.length - 1;
    }
    // The array is changed in place, so an existing entry needs no put; the two puts that follow
    // register a newly created array or inner map.
    currentStatusCodes[index]++;
    currentStatusCodesMap.put(selectorValue, currentStatusCodes);
    this.statusCodes.put(selectorKey, currentStatusCodesMap);
  }

  /**
   * Updates all eight interval-total counters for every request, even when isError or
   * shouldTrackCustomResponseTime is false, because the increment is then 0. As a result, after
   * one call the null/null stat map from getStatMap holds every key that containsRequiredKeys
   * checks for.
   */
  public void addRequest(@Nullable ContextConfig contextConfig, @Nullable Map<String, String> selectorValues, Map<String, Map<String, String>> customSelectorDataPointValues,
                         long requestTime, long bytes, int overlap, int reqPathOverlap, @NotNull String reqPath, int status,
                         boolean isError, boolean shouldTrackCustomResponseTime, @Nullable Map<String, Object> customDataValues) {
    // update totals
    updateResponseTime(null, null, requestTime);
    updateTotalBytes(null, null, bytes);
    updateOverlap(null, null, overlap);
    // Per-path overlap is kept only for a positive overlap and a non-empty path; reqPath must be
    // non-null because length() is called on it.
    if (reqPathOverlap > 0 && reqPath.length() > 0) {
      updateOverlap("ReqPath", reqPath, reqPathOverlap);
    }
    // Each request adds exactly one to the request total; the averages and the error rate all
    // divide by this count.
    updateTotalRequests(null, null, 1);
    updateStatusCodes(null, null, status);
    updateNumErrors(null, null, getNumErrorIncrement(isError));
    // getCustomResponseTimeIncrement returns 0 for untracked requests, so they add nothing to the
    // custom time or to its request count on the next line.
    updateCustomResponseTime(null, null, getCustomResponseTimeIncrement(shouldTrackCustomResponseTime, requestTime));
    updateNumCustomResponseTimeRequests(null, null, getNumCustomResponseTimeRequestIncrement(shouldTrackCustomResponseTime));

    // Selector counters are updated only when both the config and the selector values are present.
    // When a selector has a config, customSelectorDataPointValues is dereferenced, so it must then
    // be non-null.
    if (contextConfig != null && selectorValues != null) {

      // update values for selectors
      updateSelectorTotals(contextConfig, selectorValues, customSelectorDataPointValues, requestTime, bytes, status, isError, shouldTrackCustomResponseTime);
    }

    // store any custom data points
    if (customDataValues != null) {
      // Request-level custom values go to CustomData and are read back only in getStatMap, through
      // the ContextConfig's custom data point config.
      this.customData.updateCustomData(customDataValues);
    }
  }

  /**
   * Updates only the counters that each selector's configuration lists. A selector can therefore
   * have request counts but no bytes, and getStatMap will leave the missing stats out of its map.
   */
  private void updateSelectorTotals(@NotNull ContextConfig contextConfig, @NotNull Map<String, String> selectorValues,
                                    Map<String, Map<String, String>> customDataPointValues, long requestTime, long bytes,
                                    int status, boolean isError, boolean shouldTrackCustomResponseTime) {

    // Selectors whose value is null, or that have no SelectorConfig in the context, are skipped
    // entirely, custom data points included.
    for (String selector : selectorValues.keySet()) {
      String selectorValue = selectorValues.get(selector);
      if (selectorValue != null) {
        SelectorConfig selectorConfig = contextConfig.getSelectorConfig(selector);
        // After the standard data points, the custom data point values for this selector (possibly
        // none) are counted under the same selector value.
        if (selectorConfig != null) {
          List<SelectorConfig.StandardDataPoint> standardDataPoints = selectorConfig.getStandardDataPoints();
          // There is no overlap case, so per-selector overlap is never recorded here. A data point
          // without a case in this switch is ignored.
          for (SelectorConfig.StandardDataPoint standardDataPoint : standardDataPoints) {
            switch (standardDataPoint) {
              case RESPONSE_TIME:
                updateResponseTime(selector, selectorValue, requestTime);
                break;
              case CUSTOM_RESPONSE_TIME:
                updateCustomResponseTime(selector, selectorValue, getCustomResponseTimeIncrement(shouldTrackCustomResponseTime, requestTime));
                break;
              case NUM_REQUESTS:
                updateTotalRequests(selector, selectorValue, 1);
                break;
              case NUM_BYTES:
                updateTotalBytes(selector, selectorValue, bytes);
                break;
              case STATUS_CODE:
                updateStatusCodes(selector, selectorValue, status);
                break;
              case NUM_ERRORS:
                updateNumErrors(selector, selectorValue, getNumErrorIncrement(isError));
                break;
              case NUM_CUSTOM_REQUESTS:
                updateNumCustomResponseTimeRequests(selector, selectorValue, getNumCustomResponseTimeRequestIncrement(shouldTrackCustomResponseTime));
                break;
            }
          }

          // update custom selector values
          updateCustomDataPoints(selector, selectorValue, customDataPointValues.get(selector));
        }
      }
    }
  }


  /**
   * Builds the nesting selector key → selector value → custom key → custom value → count. For
   * example, two requests with selector "user" = "a" and custom "lang" = "en" leave
   * customDataPoints["user"]["a"]["lang"]["en"] at 2.
   */
  private void updateCustomDataPoints(String selectorKey, String selectorValue, @Nullable Map<String, String> customDataPointValues) {
    if (customDataPointValues != null) {
      Map<String, Map<String, Map<String, Integer>>> selectorValueMap = customDataPoints.get(selectorKey);
      if (selectorValueMap == null) {
        selectorValueMap = new HashMap<String, Map<String, Map<String, Integer>>>();
      }
      Map<String, Map<String, Integer>> customDataPointMap = selectorValueMap.get(selectorValue);
      if (customDataPointMap == null) {
        customDataPointMap = new HashMap<String, Map<String, Integer>>();
      }

      // Each custom key can appear at most once per request, so a given value's count rises by at
      // most one per request.
      Set<String> customDataPointKeys = customDataPointValues.keySet();
      for (String customDataPointKey : customDataPointKeys) {
        String customValue = customDataPointValues.get(customDataPointKey);

        // get requestCountMap for each value used. basically, this keeps track of the number of times each value has been used
        Map<String, Integer> customValueMap = customDataPointMap.get(customDataPointKey);
        if (customValueMap == null) {
          customValueMap = new HashMap<String, Integer>();
        }

        // update requests
        if (customValue != null) {
          // Counts how many requests carried each distinct custom value; a null value is not
          // counted.
          Integer currentRequests = customValueMap.get(customValue);
          if (currentRequests == null) {
            currentRequests = 0;
          }
          currentRequests = currentRequests + 1;
          customValueMap.put(customValue, currentRequests);
        }
        // The custom key is stored even when its value was null, leaving an empty count map that
        // getStatMap skips without output.
        customDataPointMap.put(customDataPointKey, customValueMap);
      }

      // These puts register any inner maps created above; the existing ones are simply stored
      // again.
      selectorValueMap.put(selectorValue, customDataPointMap);
      customDataPoints.put(selectorKey, selectorValueMap);
    }
  }

  /**
   * Returns this IntervalData's values as a Map<selector, Map<selectorValue, Map<statKey, statValue>>>
   */
  public Map<String, Map<String, Map<String, Object>>> getStatMap(@Nullable ContextConfig contextConfig) {

    // Result nesting: selector key (null for totals) → selector value → stat name → value. Each
    // leaf map also carries the interval's start and end times.
    Map<String, Map<String, Map<String, Object>>> allStats = new HashMap<String, Map<String, Map<String, Object>>>();

    // get all data points for all selector values for each selector
    for (String selectorKey : getAllSelectors()) {
      // Each call adds one stat to the stat maps shared by this selector's values, so the eight
      // calls together fill in every stat a selector value has.
      updateAllStatsMap(numTotalRequests, selectorKey, allStats, StatKeys.NUM_TOTAL_REQUESTS);
      updateAllStatsMap(statusCodes, selectorKey, allStats, StatKeys.NUM_STATUS_CODES);
      updateAllStatsMap(totalBytes, selectorKey, allStats, StatKeys.TOTAL_BYTES);
      updateAllStatsMap(totalResponseTime, selectorKey, allStats, StatKeys.TOTAL_RESPONSE_TIME);
      updateAllStatsMap(customResponseTime, selectorKey, allStats, StatKeys.CUSTOM_RESPONSE_TIME);
      updateAllStatsMap(totalOverlap, selectorKey, allStats, StatKeys.TOTAL_OVERLAP);
      updateAllStatsMap(numTotalErrors, selectorKey, allStats, StatKeys.NUM_TOTAL_ERRORS);
      updateAllStatsMap(numCustomResponseTimeRequests, selectorKey, allStats, StatKeys.NUM_CUSTOM_RESPONSE_TIME_REQUESTS);

      // get custom selector values for this selectorKey
      updateAllStatsMapCustomSelectorValues(customDataPoints, selectorKey, allStats);
    }

    // get custom values associated with this IntervalData
    if (contextConfig != null) {
      // Reads the public field directly; when it is null, the interval-level custom data is left
      // out.
      Map<String, CustomDataPointConfig> customDataPointConfig = contextConfig.customDataPointConfig;
      if (customDataPointConfig != null) {
        updateAllStatsMapCustomData(allStats, customDataPointConfig);
      }
    }

    return allStats;
  }

  /**
   * Adds the request-level custom data to the null/null stat map already in allStats. After any
   * addRequest, the totals loop in getStatMap has created that entry.
   */
  private void updateAllStatsMapCustomData(@NotNull Map<String, Map<String, Map<String, Object>>> allStats, @NotNull Map<String, CustomDataPointConfig> customDataPointConfig) {

    // HashMap allows a null key, which is how the interval totals are stored and looked up.
    Map<String, Map<String, Object>> selectorValueMap = allStats.get(null);
    if (selectorValueMap == null) {
      selectorValueMap = new HashMap<String, Map<String, Object>>();
    }

    Map<String, Object> statMap = selectorValueMap.get(null);
    if (statMap == null) {
      statMap = new HashMap<String, Object>();
      statMap.put(StatKeys.INTERVAL_START_TIME.name(), startTime);
      statMap.put(StatKeys.INTERVAL_END_TIME.name(), endTime);
    }

    // putAll overwrites any key that clashes with a built-in stat or an earlier custom key.
    statMap.putAll(customData.getCustomDataAsMap(customDataPointConfig));
  }

  /**
   * Generic over the value type (Integer, Long or int[]), so one method copies any counter map
   * into the stat maps.
   */
  private <T> void updateAllStatsMap(Map<String, Map<String, T>> selectorMap, String selectorKey,
                                  Map<String, Map<String, Map<String, Object>>> allStats, StatKeys statKey) {
    // Selectors without this stat are skipped, so the stat's key is absent from their maps rather
    // than set to zero.
    Map<String, T> dataPointMap = selectorMap.get(selectorKey);

    if (dataPointMap != null) {
      Map<String, Map<String, Object>> selectorValueMap = allStats.get(selectorKey);
      if (selectorValueMap == null) {
        selectorValueMap = new HashMap<String, Map<String, Object>>();
      }

      // The first stat written for a selector value creates its map and stamps it with both
      // interval times; later stats reuse that map.
      for (String selectorValue : dataPointMap.keySet()) {
        Map<String, Object> statMap = selectorValueMap.get(selectorValue);
        if (statMap == null) {
          statMap = new HashMap<String, Object>();
          statMap.put(StatKeys.INTERVAL_START_TIME.name(), startTime);
          statMap.put(StatKeys.INTERVAL_END_TIME.name(), endTime);
        }

        // Puts the stored value object itself into the map, so a status code array in the result
        // is the same array this object keeps counting into.
        statMap.put(statKey.name(), selectorMap.get(selectorKey).get(selectorValue));
        selectorValueMap.put(selectorValue, statMap);
      }
      allStats.put(selectorKey, selectorValueMap);
    }
  }

  /**
   * Flattens the custom counts into keys of the form customKey.customValue. For example, "lang"
   * with value "en" counted twice becomes "lang.en" → 2; such keys are not in STAT_KEYS, so
   * getCustomDataPointValuesFromStatMap returns them.
   */
  private void updateAllStatsMapCustomSelectorValues(Map<String, Map<String, Map<String, Map<String, Integer>>>> customMap, String selectorKey, Map<String, Map<String, Map<String, Object>>> allStats) {
    Map<String, Map<String, Map<String, Integer>>> currentValueMap = customMap.get(selectorKey);
    if (currentValueMap != null) {
      for (String selectorValue : currentValueMap.keySet()) {
        Map<String, Map<String, Integer>> dataPointValueMap = currentValueMap.get(selectorValue);
        if (dataPointValueMap != null) {
          for (String customKey : dataPointValueMap.keySet()) {
            Map<String, Integer> dataPointMap = dataPointValueMap.get(customKey);
            if (dataPointMap != null) {
              Map<String, Map<String, Object>> allStatsValueMap = allStats.get(selectorKey);
              if (allStatsValueMap == null) {
                allStatsValueMap = new HashMap<String, Map<String, Object>>();
              }
              for (String customValue : dataPointMap.keySet()) {
                // Joins with '.', so a custom key containing a dot can give the same flattened key
                // as a different key and value pair; the later put wins.
                String customDataPointKey = customKey + '.' + customValue;
                Map<String, Object> statMap = allStatsValueMap.get(selectorValue);
                if (statMap == null) {
                  statMap = new HashMap<String, Object>();
                  statMap.put(StatKeys.INTERVAL_START_TIME.name(), startTime);
                  statMap.put(StatKeys.INTERVAL_END_TIME.name(), endTime);
                }
                statMap.put(customDataPointKey, customMap.get(selectorKey).get(selectorValue).get(customKey).get(customValue));
                allStatsValueMap.put(selectorValue, statMap);
              }
              allStats.put(selectorKey, allStatsValueMap);
            }
          }
        }
      }
    }
  }

  /**
   * Union of the keys of the eight counter maps, including the null key for totals. Because
   * customDataPoints is not part of it, getStatMap emits custom selector counts only for selectors
   * that also have at least one standard stat.
   */
  private Set<String> getAllSelectors() {
    return mergeSet(numTotalRequests.keySet(), statusCodes.keySet(), totalBytes.keySet(), totalResponseTime.keySet(),
                    customResponseTime.keySet(), totalOverlap.keySet(), numTotalErrors.keySet(), numCustomResponseTimeRequests.keySet());
  }

  /**
   * Collects into a HashSet, so duplicate keys collapse and a null key is kept once.
   */
  private static Set<String> mergeSet(Set<String>... set) {
    Set<String> mergedSet = new HashSet<String>();

    for (Set<String> currentSet : set) {
      for (String s : currentSet) {
        mergedSet.add(s);
      }
    }
    return mergedSet;
  }

  /**
   * Each FromStatMap reader returns null when its key is absent and throws ClassCastException if
   * the stored value has another type.
   */
  @Nullable
  public static Integer getNumTotalRequestsFromStatMap(Map<String, Object> statMap) {
    return (Integer)statMap.get(StatKeys.NUM_TOTAL_REQUESTS.name());
  }

  @Nullable
  public static Integer getNumCustomResponseTimeRequestsFromStatMap(Map<String, Object> statMap) {
    return (Integer)statMap.get(StatKeys.NUM_CUSTOM_RESPONSE_TIME_REQUESTS.name());
  }

  @Nullable
  public static Integer getNumTotalErrorsFromStatMap(Map<String, Object> statMap) {
    return (Integer)statMap.get(StatKeys.NUM_TOTAL_ERRORS.name());
  }

  @Nullable
  public static int[] getStatusCodesFromStatMap(Map<String, Object> statMap) {
    return (int[])statMap.get(StatKeys.NUM_STATUS_CODES.name());
  }

  @Nullable
  public static Long getTotalBytesFromStatMap(Map<String, Object> statMap) {
    return (Long)statMap.get(StatKeys.TOTAL_BYTES.name());
  }

  @Nullable
  public static Long getTotalResponseTimeFromStatMap(Map<String, Object> statMap) {
    return (Long)statMap.get(StatKeys.TOTAL_RESPONSE_TIME.name());
  }

  @Nullable
  public static Long getCustomResponseTimeFromStatMap(Map<String, Object> statMap) {
    return (Long)statMap.get(StatKeys.CUSTOM_RESPONSE_TIME.name());
  }

  @Nullable
  public static Integer getTotalOverlapFromStatMap(Map<String, Object> statMap) {
    return (Integer)statMap.get(StatKeys.TOTAL_OVERLAP.name());
  }

  /**
   * The interval start and end times are in STAT_KEYS, so only flattened custom selector counts
   * and request-level custom data are returned.
   */
  @NotNull
  public static Map<String, Object> getCustomDataPointValuesFromStatMap(Map<String, Object> statMap) {
    // return all keys/values not in StatKeys.STAT_KEYS
    Map<String, Object> customValuesMap = new HashMap<String, Object>();
    // Returns a new map; the values are the same objects held by the stat map.
    for (String key : statMap.keySet()) {
      if (!StatKeys.STAT_KEYS.contains(key)) {
        customValuesMap.put(key, statMap.get(key));
      }
    }
    return customValuesMap;
  }

  /**
   * Adds one stat map into the interval totals only, under the null/null pair; selector-level data
   * is not touched. A map missing any required key is ignored without error.
   */
  public void addStatMap(@NotNull Map<String, Object> statMap) {
    // The interval times in the map must be present but are not compared with this interval's own
    // bounds.
    if (!statMap.isEmpty() && containsRequiredKeys(statMap)) {
      // These casts expect exactly Integer, Long and int[] values, as getStatMap produces; a null
      // value under a required key throws NullPointerException when unboxed.
      int totalRequests = (Integer)statMap.get(StatKeys.NUM_TOTAL_REQUESTS.name());
      int[] statusCodesToAdd = (int[])statMap.get(StatKeys.NUM_STATUS_CODES.name());
      long bytes = (Long)statMap.get(StatKeys.TOTAL_BYTES.name());
      long responseTime = (Long)statMap.get(StatKeys.TOTAL_RESPONSE_TIME.name());
      long successResponseTime = (Long)statMap.get(StatKeys.CUSTOM_RESPONSE_TIME.name());
      int overlap = (Integer)statMap.get(StatKeys.TOTAL_OVERLAP.name());
      int numErrors = (Integer)statMap.get(StatKeys.NUM_TOTAL_ERRORS.name());
      int numCustomRequests = (Integer)statMap.get(StatKeys.NUM_CUSTOM_RESPONSE_TIME_REQUESTS.name());

      // Unlike addRequest, this adds whole counts, such as 5 requests at once, taken from a map
      // that another interval summarised.
      updateTotalRequests(null, null, totalRequests);
      updateOverlap(null, null, overlap);
      updateTotalBytes(null, null, bytes);
      updateResponseTime(null, null, responseTime);
      updateCustomResponseTime(null, null, successResponseTime);
      // Status codes are added element-wise rather than through updateStatusCodes, which can only
      // record a single status.
      addStatusCodes(statusCodesToAdd);
      updateNumErrors(null, null, numErrors);
      updateNumCustomResponseTimeRequests(null, null, numCustomRequests);
    }
  }

  /**
   * Adds another interval's bucket counts into the null/null status array; for example,
   * [0,0,3,0,1,0,0] added to [0,0,2,0,0,0,0] gives [0,0,5,0,1,0,0].
   */
  private void addStatusCodes(int[] statusCodesToAdd) {
    Map<String, int[]> currentStatusCodesMap = getStatusCodes(null);
    if (currentStatusCodesMap == null) {
      currentStatusCodesMap = new HashMap<String, int[]>();
    }
    int[] currentStatusCodes = currentStatusCodesMap.get(null);
    if (currentStatusCodes == null) {
      currentStatusCodes = new int[STATUS_CODES_ARRAY_LENGTH];
    }
    // This check runs only with assertions enabled. Without it, a shorter incoming array throws
    // ArrayIndexOutOfBoundsException and a longer one has its extra buckets ignored.
    assert(currentStatusCodes.length == statusCodesToAdd.length);

    for (int i = 0; i < currentStatusCodes.length; i++) {
      currentStatusCodes[i] += statusCodesToAdd[i];
    }
    currentStatusCodesMap.put(null, currentStatusCodes);
    this.statusCodes.put(null, currentStatusCodesMap);
  }

  /**
   * Merges stats from map2 into the IntervalData contained by map1.
   */
  public static void mergeStatsByContext(@NotNull Map<String, Map<String, Map<String, Map<String, Object>>>> map1,
                                         @Nullable Map<String, Map<String, Map<String, Map<String, Object>>>> map2) {
    // Changes map1 in place; a null map2 leaves it unchanged.
    if (map2!= null) {
      for (String key2 : map2.keySet()) {
        // remove leading forward slash, we don't want something of the form "/contextName_1"
        String key2Stripped = stripLeadingSlash(key2);
        // "/ctx" and "ctx" map to the same entry of map1 and are merged together; only one leading
        // slash is removed.
        map1.put(key2Stripped, mergeStatsBySelectorKey(map1.get(key2Stripped), map2.get(key2)));
      }
    }
  }

  /**
   * Returns the merge of the stats in map1 and map2.
   */
  public static Map<String, Map<String, Map<String, Object>>> mergeStatsBySelectorKey(@Nullable Map<String, Map<String, Map<String, Object>>> map1,
                                                                                      @Nullable Map<String, Map<String, Map<String, Object>>> map2) {
    // When only one map is non-null, that map itself is returned rather than a copy, so the result
    // and the input share entries.
    Map<String, Map<String, Map<String, Object>>> mergedMap = new HashMap<String, Map<String, Map<String, Object>>>();
    if (map1 == null && map2 == null) {
      return mergedMap;
    }
    else if (map1 == null) {
      // Returning map2 directly means the caller's result shares its maps with map2.
      return map2;
    }
    else if (map2 == null) {
      return map1;
    }

    // Keys present in both maps are merged one level down; keys found only in map2 are added as
    // they are.
    Set<String> map1Keys = map1.keySet();
    Set<String> map2Keys = map2.keySet();
    for (String key1 : map1Keys) {
      Map<String, Map<String, Object>> mergedSelectorValues = mergeStatsBySelectorValue(map1.get(key1), map2.get(key1));
      mergedMap.put(key1, mergedSelectorValues);
    }

    // Each map2-only entry is put by reference, not copied.
    for (String key2 : map2Keys) {
      if (!map1Keys.contains(key2)) {
        mergedMap.put(key2, map2.get(key2));
      }
    }
    return mergedMap;
  }

  /**
   * Same null handling and key-union rule as mergeStatsBySelectorKey, one level further down.
   */
  @NotNull
  public static Map<String, Map<String, Object>> mergeStatsBySelectorValue(@Nullable Map<String, Map<String, Object>> map1,
                                                                           @Nullable Map<String, Map<String, Object>> map2) {

    Map<String, Map<String, Object>> mergedMap = new HashMap<String, Map<String, Object>>();
    if (map1 == null && map2 == null) {
      return mergedMap;
    }
    else if (map1 == null) {
      return map2;
    }
    else if (map2 == null) {
      return map1;
    }
    // Stat maps found in both are summed by mergeStats; the rest are copied over by reference.
    Set<String> map1Keys = map1.keySet();
    for (String key1 : map1Keys) {
      Map<String, Object> mergedStats = mergeStats(map1.get(key1), map2.get(key1));
      mergedMap.put(key1, mergedStats);
    }
    for (String key2 : map2.keySet()) {
      if (!map1Keys.contains(key2)) {
        mergedMap.put(key2, map2.get(key2));
      }
    }
    return mergedMap;
  }

  /**
   * Merge two statMaps. Values present in both are summed; interval times are taken from map1.
   */
  @NotNull
  public static Map<String, Object> mergeStats(@Nullable Map<String, Object> map1,
                                               @Nullable Map<String, Object> map2) {
    // Sums the values of two stat maps key by key, keeps map1's interval times, and copies keys
    // that only map2 has. For example, NUM_TOTAL_REQUESTS 3 and 5 merge to 8.
    Map<String, Object> mergedMap = new HashMap<String, Object>();
    if (map1 == null && map2 == null) {
      return mergedMap;
    }
    else if (map1 == null) {
      return map2;
    }
    else if (map2 == null) {
      return map1;
    }

    // getStatMap stores the times as boxed long values; a missing time reads as null and makes
    // shouldMergeStats return false.
    Long start1 = (Long)map1.get(StatKeys.INTERVAL_START_TIME.name());
    Long end1 = (Long)map1.get(StatKeys.INTERVAL_END_TIME.name());
    Long start2 = (Long)map2.get(StatKeys.INTERVAL_START_TIME.name());
    Long end2 = (Long)map2.get(StatKeys.INTERVAL_END_TIME.name());
    // warn when the intervals differ; the maps are merged anyway
    if (!shouldMergeStats(start1, end1, start2, end2)) {
      // The merge goes ahead even after this warning, so sums can mix data from different
      // intervals.
      LOGGER.log(Level.WARNING, "interval start/end times don't match - merged data may be incorrect");
    }

    // A key that only map1 has keeps map1's value, because mergeValues returns the non-null side.
    Object mergedValue;
    Set<String> map1Keys = map1.keySet();
    Set<String> map2Keys = map2.keySet();
    for (String key1 : map1Keys) {
      // The interval times are never summed, since that would produce meaningless timestamps.
      if (key1.equals(StatKeys.INTERVAL_START_TIME.name()) || key1.equals(StatKeys.INTERVAL_END_TIME.name())) {
        mergedValue = map1.get(key1);
      }
      else {
        mergedValue = mergeValues(map1.get(key1), map2.get(key1));
      }
      mergedMap.put(key1, mergedValue);
    }
    for (String key2 : map2Keys) {
      if (!map1Keys.contains(key2)) {
        mergedMap.put(key2, map2.get(key2));
      }
    }

    return mergedMap;
  }

  /**
   * Adds two stat values of the same type; when one side is null, the other is returned unchanged.
   */
  @NotNull
  private static Object mergeValues(@Nullable Object value1, @Nullable Object value2) {
    // With assertions off and both values null, every instanceof test fails and the AssertionError
    // at the end is thrown.
    assert value1 != null || value2 != null;

    if (value1 == null) {
      return value2;
    }
    else if (value2 == null) {
      return value1;
    }

    // With assertions off, mismatched types such as Integer and Long reach the casts below and
    // throw ClassCastException.
    assert value1.getClass() == value2.getClass();
    // Boxed sums wrap on overflow rather than failing: Integer.MAX_VALUE + 1 becomes
    // Integer.MIN_VALUE.
    if (value1 instanceof Integer) {
      return (Integer)value1 + (Integer)value2;
    }
    else if (value1 instanceof Long) {
      return (Long)value1 + (Long)value2;
    }
    else if (value1 instanceof Double) {
      return (Double)value1 + (Double)value2;
    }
    else if (value1 instanceof int[]) {
      // Arrays are summed element by element into a new array, so neither input is changed; for
      // example, [1,2] and [3,4] give [4,6].
      int[] value1Array = (int[])value1;
      int[] value2Array = (int[])value2;
      int[] mergedArray = new int[value1Array.length];
      assert(value1Array.length == value2Array.length);
      for (int i = 0; i < value1Array.length; i++) {
        mergedArray[i] = value1Array[i] + value2Array[i];
      }
      return mergedArray;
    }

    // This is thrown whether or not assertions are enabled, so an unsupported value type such as
    // String makes the whole merge fail.
    throw new AssertionError("attempt to merge unsupported value type");
  }

  /**
   * True only when all four times are present and start equals start and end equals end; the
   * values are compared with longValue() rather than by Long reference.
   */
  private static boolean shouldMergeStats(@Nullable Long start1,
                                          @Nullable Long end1,
                                          @Nullable Long start2,
                                          @Nullable Long end2) {
    if (start1 == null || end1 == null || start2 == null || end2 == null) {
      return false;
    }

    if (start1.longValue() == start2.longValue() && end1.longValue() == end2.longValue()) {
      return true;
    }
    return false;
  }

  /**
   * Checks only that each key is present, not the type or non-null-ness of its value.
   */
  private static boolean containsRequiredKeys(Map<String, Object> statMap) {
    if (!statMap.containsKey(StatKeys.INTERVAL_START_TIME.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.INTERVAL_END_TIME.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.NUM_TOTAL_REQUESTS.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.NUM_STATUS_CODES.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.TOTAL_BYTES.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.TOTAL_RESPONSE_TIME.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.CUSTOM_RESPONSE_TIME.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.TOTAL_OVERLAP.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.NUM_TOTAL_ERRORS.name())) {
      return false;
    }
    if (!statMap.containsKey(StatKeys.NUM_CUSTOM_RESPONSE_TIME_REQUESTS.name())) {
      return false;
    }
    // All ten checks have passed, which the null/null stat map from getStatMap satisfies after at
    // least one addRequest.
    return true;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * Uses the units the bounds were given in; getRequestRate divides this by 1000, so it treats
   * them as milliseconds.
   */
  public long getIntervalDuration() {
    return endTime - startTime;
  }

  // methods related to error tracking begin here

  public void addError(RequestInfo requestInfo, @Nullable ContextConfig contextConfig, @NotNull Map<String, String> selectorValues,
                       @NotNull Map<String, String> customErrorValues) {
    // Error details are handled only by errorData; the error count is kept separately by
    // addRequest through isError.
    errorData.addError(requestInfo, contextConfig, selectorValues, customErrorValues);
  }

  /**
   * Returns whatever errorData produces, so callers can pass it on to updateMostNumerousErrors.
   */
  public RequestErrorInfo addError(RequestInfo requestInfo, String selectorKey, String selectorValue,
                                   @Nullable Map<String, String> customDataPointValues) {
    return errorData.addError(requestInfo, selectorKey, selectorValue, customDataPointValues);
  }

  /**
   * Forwarded as is; the ranking of the most frequent errors is handled in errorData.
   */
  public void updateMostNumerousErrors(RequestErrorInfo errorInfo, String selectorKey, String selectorValue) {
    errorData.updateMostNumerousErrors(errorInfo, selectorKey, selectorValue);
  }

  public void updateMostNumerousErrors(RequestErrorInfo errorInfo, @Nullable ContextConfig contextConfig, @NotNull Map<String, String> selectorValues) {
    errorData.updateMostNumerousErrors(errorInfo, contextConfig, selectorValues);
  }

  /**
   * Results come straight from errorData; this class adds no filtering or copying.
   */
  public List<Map<String, Object>> getMostNumerousErrorsAsMap(String selectorKey, String selectorValue) {
    return errorData.getMostNumerousErrorsAsMap(selectorKey, selectorValue);
  }

  /**
   * Returns map of [selector value] -> [ErrorInfo map]
   */
  public Map<String, List<Map<String, Object>>> getMostNumerousErrorsAsMap(String selectorKey) {
    // Forwarded to errorData, which groups the results by selector value for this selector key.
    return errorData.getMostNumerousErrorsAsMap(selectorKey);
  }

  /**
   * Returns map of [error key] -> [ErrorInfo map]
   */
  public Map<String, Map<String, Object>> getErrorsAsMap(String selectorKey, String selectorValue, int maxErrors) {
    // maxErrors is passed through unchanged; how it limits the result is decided in errorData.
    return errorData.getErrorsAsMap(selectorKey, selectorValue, maxErrors);
  }

  /**
   * Returns map of [selector value] -> [error key] -> [ErrorInfo map]
   */
  public Map<String, Map<String, Map<String, Object>>> getErrorsAsMap(String selectorKey, int maxErrors) {
    // Forwarded to errorData with the same maxErrors, grouped by selector value.
    return errorData.getErrorsAsMap(selectorKey, maxErrors);
  }

  /**
   * Returns map of [selectorKey] -> [selector value] -> [error key] -> [ErrorInfo map]
   */
  public Map<String, Map<String, Map<String, Map<String, Object>>>> getAllErrorsAsMap(int maxErrors) {
    // Covers every selector key that errorData holds.
    return errorData.getAllErrorsAsMap(maxErrors);
  }

  /**
   * Merges an error map, in the shape produced by getErrorsAsMap, into this interval's errorData
   * for one selector pair.
   */
  public void mergeErrorsFromMap(@NotNull Map<String, Map<String, Object>> errorMap, String selectorKey, String selectorValue) {
    errorData.mergeErrorsFromMap(errorMap, selectorKey, selectorValue);
  }

  /**
   * Returns errorData's list as given, without copying it.
   */
  public List<RequestErrorInfo> getMostNumerousErrors(String selectorKey, String selectorValue) {
    return errorData.getMostNumerousErrors(selectorKey, selectorValue);
  }

  /**
   * Expensive-request tracking is held only in responseTimeData; the response time totals above
   * are updated separately by addRequest.
   */
  public void updateMostExpensiveRequests(RequestInfo requestInfo, String selectorKey, String selectorValue) {
    responseTimeData.updateMostExpensiveRequests(requestInfo, selectorKey, selectorValue);
  }

  /**
   * Takes the ContextConfig and selector values, like addRequest, and passes them unchanged to
   * responseTimeData.
   */
  public void updateMostExpensiveRequests(RequestInfo requestInfo, @Nullable ContextConfig contextConfig, @NotNull Map<String, String> selectorValues) {
    responseTimeData.updateMostExpensiveRequests(requestInfo, contextConfig, selectorValues);
  }

  /**
   * Returns responseTimeData's map form for one selector pair, without copying it.
   */
  public List<Map<String, Object>> getMostExpensiveRequestsAsMap(String selectorKey, String selectorValue) {
    return responseTimeData.getMostExpensiveRequestsAsMap(selectorKey, selectorValue);
  }

  /**
   * Returns the RequestInfo objects that responseTimeData holds for the pair.
   */
  public List<RequestInfo> getMostExpensiveRequests(String selectorKey, String selectorValue) {
    return responseTimeData.getMostExpensiveRequests(selectorKey, selectorValue);
  }

  /**
   * Returns map of [selector value] -> List[RequestInfo], where RequestInfo is stored as a Map<String, Object>
   */
  public Map<String, List<Map<String, Object>>> getMostExpensiveRequestsAsMap(String selectorKey) {
    // Forwarded unchanged; the grouping by selector value is done in responseTimeData.
    return responseTimeData.getMostExpensiveRequestsAsMap(selectorKey);
  }

  /**
   * Null key and value are accepted, as with the counters, and passed through unchanged.
   */
  public void mergeMostExpensiveRequests(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull List<RequestInfo> requestInfo) {
    responseTimeData.mergeMostExpensiveRequests(selectorKey, selectorValue, requestInfo);
  }

  /**
   * Takes requests in the map form returned by getMostExpensiveRequestsAsMap.
   */
  public void mergeMostExpensiveRequestsFromMap(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull List<Map<String, Object>> requestList) {
    responseTimeData.mergeMostExpensiveRequestsFromMap(selectorKey, selectorValue, requestList);
  }

  /*
   * Utility methods
   */

  private static int getIntFromMap(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull Map<String, Map<String, Integer>> map) {
    // Two lookups, each defaulting to 0, so no caller ever has to deal with a null Integer.
    Map<String, Integer> selectorValueMap = map.get(selectorKey);
    if (selectorValueMap == null) {
      return 0;
    }
    Integer value = selectorValueMap.get(selectorValue);
    if (value == null) {
      return 0;
    }
    return value;
  }

  /**
   * Same two-step lookup as getIntFromMap, defaulting to 0L for the byte and response time totals.
   */
  private static long getLongFromMap(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull Map<String, Map<String, Long>> map) {
    Map<String, Long> selectorValueMap = map.get(selectorKey);
    if (selectorValueMap == null) {
      return 0L;
    }
    Long value = selectorValueMap.get(selectorValue);
    if (value == null) {
      return 0L;
    }
    return value;
  }

  /**
   * Returns null instead of a default, since the caller would otherwise need a new zeroed array.
   */
  @Nullable
  private static <T> T getArrayFromMap(@Nullable String selectorKey, @Nullable String selectorValue, @NotNull Map<String, Map<String, T>> map) {
    // A missing selector key and a missing selector value both give null.
    Map<String, T> selectorValueMap = map.get(selectorKey);
    if (selectorValueMap == null) {
      return null;
    }
    return selectorValueMap.get(selectorValue);
  }

  /**
   * Turns the error flag into an increment of 1 or 0, so non-errors still create the counter
   * entry.
   */
  private static int getNumErrorIncrement(boolean isError) {
    if (isError) {
      return 1;
    }
    return 0;
  }

  /**
   * Public so that callers can compute the same 1-or-0 increment that addRequest applies.
   */
  public static int getNumCustomResponseTimeRequestIncrement(boolean shouldTrack) {
    if (shouldTrack) {
      return 1;
    }
    return 0;
  }

  /**
   * Gives the full response time for a tracked request and 0 otherwise, so untracked requests
   * leave the custom total unchanged.
   */
  public static long getCustomResponseTimeIncrement(boolean shouldTrack, long responseTime) {
    if (shouldTrack) {
      return responseTime;
    }
    return 0L;
  }

  /**
   * Removes at most one leading slash: "/ctx" becomes "ctx" and "//ctx" becomes "/ctx".
   */
  @Nullable
  private static String stripLeadingSlash(@Nullable String s) {
    if (s == null) {
      return s;
    }
    // A string shorter than two characters, such as "/", is returned as is, so it is never
    // stripped to an empty key.
    if (s.length() < 2) {
      return s;
    }
    // Strings that do not start with '/' are returned unchanged.
    if (s.charAt(0) != '/') {
      return s;
    }
    // Drops only the first character, which the check above has shown to be '/'.
    return s.substring(1);
  }

}
