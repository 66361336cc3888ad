package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.AggregationFunction;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * How the values of one custom data point are aggregated.
 */
public class CustomDataPointConfig {
  @NotNull
  public final List<AggregationFunction> aggregation;

  public CustomDataPointConfig(@NotNull CustomDataPointConfigBuilder src) {
    this.aggregation = CollectionUtil.unmodifiableCopy(src.aggregation);
  }
}
