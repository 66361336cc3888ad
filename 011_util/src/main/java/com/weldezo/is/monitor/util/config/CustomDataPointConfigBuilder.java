/*
 * Builds a CustomDataPointConfig that holds the list of aggregation functions for a custom data
 * point. The list starts empty. aggregation(String) replaces it by parsing a comma-separated
 * string with the shared AggregationListConverter. getProduct passes the builder to the
 * CustomDataPointConfig constructor.
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.AggregationFunction;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CustomDataPointConfigBuilder implements Factory<CustomDataPointConfig> {
  @NotNull
  public List<AggregationFunction> aggregation = CollectionUtil.list();

  @NotNull
  public static CustomDataPointConfigBuilder customDataPointConfigBuilder() {
    return new CustomDataPointConfigBuilder();
  }

  @NotNull
  public CustomDataPointConfig getProduct() {
    return new CustomDataPointConfig(this);
  }

  @NotNull
  public CustomDataPointConfigBuilder aggregation(@NotNull String aggregation) {
    // The converter drops names it does not know, so a string of only unknown names leaves an
    // empty list instead of failing.
    this.aggregation = AggregationListConverter.aggregationListConverter().convert(aggregation);
    return this;
  }
}
