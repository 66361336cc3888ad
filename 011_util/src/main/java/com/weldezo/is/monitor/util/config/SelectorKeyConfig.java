package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.SelectorConfig;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of one selector key; none where the builder left them unset.
 */
public class SelectorKeyConfig {
  @NotNull
  public final Option<SelectorConfig> dataPoints;

  @NotNull
  public final Option<Boolean> display;

  public SelectorKeyConfig(@NotNull SelectorKeyConfigBuilder src) {
    this.dataPoints = src.dataPoints;
    this.display = src.display;
  }
}
