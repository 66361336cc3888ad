package com.weldezo.is.monitor.util;

import java.util.HashSet;
import java.util.Set;

/**
 * How the values of a custom data point are summed up over an interval. Both give values that add
 * up when the stat maps of intervals are merged.
 */
public enum AggregationFunction {
  SUM,
  COUNT;

  public static final Set<String> AGGREGATION_FUNCTIONS = new HashSet<String>() {{
    for (AggregationFunction function : AggregationFunction.values()) {
      add(function.name());
    }
  }};
}
