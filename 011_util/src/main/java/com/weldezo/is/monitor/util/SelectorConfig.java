package com.weldezo.is.monitor.util;

import com.weldezo.is.monitor.util.config.ContextConfig;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data points recorded for one selector key: standard ones, and custom ones named freely.
 */
public class SelectorConfig {
  /**
   * The names are also the configuration text, matched exactly.
   */
  public enum StandardDataPoint {
    RESPONSE_TIME,
    CUSTOM_RESPONSE_TIME,
    NUM_REQUESTS,
    NUM_BYTES,
    STATUS_CODE,
    NUM_ERRORS,
    NUM_CUSTOM_REQUESTS
  }

  @NotNull
  public static SelectorConfig selectorConfig(@NotNull List<StandardDataPoint> standardDataPoints, @NotNull List<String> customDataPoints) {
    return new SelectorConfig(standardDataPoints, customDataPoints);
  }

  @NotNull
  public List<StandardDataPoint> getStandardDataPoints() {
    return standardDataPoints;
  }

  @NotNull
  public List<String> getCustomDataPoints() {
    return customDataPoints;
  }

  /**
   * The selector values of a request under which a data point is recorded: the totals (null key,
   * null value) and each selector whose config lists the data point, as IntervalData records them.
   */
  @NotNull
  static Map<String, String> recordingSelectorValues(@Nullable ContextConfig contextConfig,
                                                     @NotNull Map<String, String> selectorValues,
                                                     @NotNull StandardDataPoint dataPoint) {
    Map<String, String> result = new HashMap<String, String>();
    result.put(null, null);
    if (contextConfig != null) {
      for (Map.Entry<String, String> entry : selectorValues.entrySet()) {
        SelectorConfig selectorConfig = contextConfig.getSelectorConfig(entry.getKey());
        if (entry.getValue() != null && selectorConfig != null && selectorConfig.standardDataPoints.contains(dataPoint)) {
          result.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return result;
  }

  @NotNull
  private final List<StandardDataPoint> standardDataPoints;

  @NotNull
  private final List<String> customDataPoints;

  private SelectorConfig(@NotNull List<StandardDataPoint> standardDataPoints, @NotNull List<String> customDataPoints) {
    this.standardDataPoints = CollectionUtil.unmodifiableCopy(standardDataPoints);
    this.customDataPoints = CollectionUtil.unmodifiableCopy(customDataPoints);
  }
}
