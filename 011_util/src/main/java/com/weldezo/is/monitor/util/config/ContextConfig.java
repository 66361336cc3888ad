package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.SelectorConfig;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The monitoring configuration of one context, made by ContextConfigBuilder.
 */
public class ContextConfig {
  @NotNull
  public final Map<String, CustomDataPointConfig> customDataPointConfig;

  /**
   * Only the keys of selectorKeyList are selectors. One without data points in its
   * SelectorKeyConfig records every standard data point and the context's custom data points.
   */
  public ContextConfig(@NotNull ContextConfigBuilder src) {
    Map<String, SelectorConfig> selectors = CollectionUtil.map();
    for (String selectorKey : src.selectorKeyList) {
      SelectorKeyConfigBuilder keyConfig = src.selectorKeyConfig.get(selectorKey);
      SelectorKeyConfig product = keyConfig != null ? keyConfig.getProduct() : null;
      selectors.put(selectorKey, product != null && product.dataPoints.isDefined() ? product.dataPoints.get()
          : SelectorConfig.selectorConfig(Arrays.asList(SelectorConfig.StandardDataPoint.values()), src.customDataPointList));
    }
    selectorConfig = CollectionUtil.immutable(selectors);

    Map<String, CustomDataPointConfig> customDataPoints = CollectionUtil.map();
    for (Map.Entry<String, CustomDataPointConfigBuilder> entry : src.customDataPointConfig.entrySet()) {
      customDataPoints.put(entry.getKey(), entry.getValue().getProduct());
    }
    customDataPointConfig = CollectionUtil.immutable(customDataPoints);
  }

  @Nullable
  public SelectorConfig getSelectorConfig(@Nullable String selectorKey) {
    return selectorConfig.get(selectorKey);
  }

  @NotNull
  private final Map<String, SelectorConfig> selectorConfig;
}
