package com.weldezo.is.monitor.util;

import com.weldezo.is.monitor.util.config.CustomDataPointConfig;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Custom values reported with the requests of an interval: per data point, how many values came
 * and the sum of the numeric ones.
 */
public class CustomData {
  private final Map<String, Integer> counts = new HashMap<String, Integer>();
  private final Map<String, Double> sums = new HashMap<String, Double>();

  public void updateCustomData(@NotNull Map<String, Object> customDataValues) {
    for (Map.Entry<String, Object> entry : customDataValues.entrySet()) {
      Object value = entry.getValue();
      if (value != null) {
        String key = entry.getKey();
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
        Double sum = sums.get(key);
        double number = value instanceof Number ? ((Number) value).doubleValue() : 0.0;
        sums.put(key, sum == null ? number : sum + number);
      }
    }
  }

  /**
   * One entry "key.FUNCTION" for each aggregation configured for a data point that has values,
   * e.g. "renderTime.SUM".
   */
  @NotNull
  public Map<String, ?> getCustomDataAsMap(@NotNull Map<String, CustomDataPointConfig> customDataPointConfig) {
    Map<String, Object> result = new HashMap<String, Object>();
    for (Map.Entry<String, CustomDataPointConfig> entry : customDataPointConfig.entrySet()) {
      String key = entry.getKey();
      if (counts.containsKey(key)) {
        for (AggregationFunction function : entry.getValue().aggregation) {
          switch (function) {
            case SUM:
              result.put(key + '.' + function.name(), sums.get(key));
              break;
            case COUNT:
              result.put(key + '.' + function.name(), counts.get(key));
              break;
          }
        }
      }
    }
    return result;
  }
}
