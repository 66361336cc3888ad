/*
 * Holds optional settings for one selector key and turns them into a SelectorKeyConfig. The
 * settings are the data points to use, given as a SelectorConfig, and a display flag. Both start
 * as Option.none(), the fluent setters wrap values in Option.some, and getProduct passes the
 * builder to the SelectorKeyConfig constructor.
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.SelectorConfig;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

public class SelectorKeyConfigBuilder implements Factory<SelectorKeyConfig> {
  @NotNull
  public Option<SelectorConfig> dataPoints = Option.none();
  
  @NotNull
  public Option<Boolean> display = Option.none();

  @NotNull
  public static SelectorKeyConfigBuilder selectorKeyConfigBuilder() {
    return new SelectorKeyConfigBuilder();
  }

  @NotNull
  public SelectorKeyConfig getProduct() {
    return new SelectorKeyConfig(this);
  }

  @NotNull
  public SelectorKeyConfigBuilder dataPoints(@NotNull SelectorConfig dataPoints) {
    this.dataPoints = Option.some(dataPoints);
    return this;
  }

  @NotNull
  public SelectorKeyConfigBuilder display(boolean display) {
    this.display = Option.some(display);
    return this;
  }

}
