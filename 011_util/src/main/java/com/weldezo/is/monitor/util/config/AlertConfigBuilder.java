/*
 * Collects optional alert thresholds and turns them into an AlertConfig. Every field starts as
 * Option.none(), and each fluent setter stores its argument as Option.some and returns the builder
 * so calls can be chained. getProduct hands the whole builder to the AlertConfig constructor, so
 * an unset threshold stays none and can be told apart from an explicit zero.
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

public class AlertConfigBuilder implements Factory<AlertConfig> {
  @NotNull
  public Option<Double> minTrafficForAlerts = Option.none();

  @NotNull
  public Option<Long> maxAverageResponseTime = Option.none();

  @NotNull
  public Option<Double> maxErrorRate = Option.none();

  @NotNull
  public Option<Integer> maxOverlap = Option.none();

  @NotNull
  public Option<Long> lockedThreshold = Option.none();

  @NotNull
  public Option<Double> minRequestRate = Option.none();

  /**
   * Creates a new SelectorKeyConfigBuilder, the same as
   * SelectorKeyConfigBuilder.selectorKeyConfigBuilder().
   */
  @NotNull
  public static SelectorKeyConfigBuilder selectorKeyConfigBuilder() {
    return new SelectorKeyConfigBuilder();
  }

  @NotNull
  public AlertConfig getProduct() {
    return new AlertConfig(this);
  }

  @NotNull
  public AlertConfigBuilder minTrafficforAlerts(double minTrafficForAlerts) {
    this.minTrafficForAlerts = Option.some(minTrafficForAlerts);
    return this;
  }

  @NotNull
  public AlertConfigBuilder maxAverageResponseTime(long maxAverageResponseTime) {
    this.maxAverageResponseTime = Option.some(maxAverageResponseTime);
    return this;
  }

  @NotNull
  public AlertConfigBuilder maxErrorRate(double maxErrorRate) {
    this.maxErrorRate = Option.some(maxErrorRate);
    return this;
  }

  @NotNull
  public AlertConfigBuilder maxOverlap(int maxOverlap) {
    this.maxOverlap = Option.some(maxOverlap);
    return this;
  }

  @NotNull
  public AlertConfigBuilder lockedThreshold(long lockedThreshold) {
    this.lockedThreshold = Option.some(lockedThreshold);
    return this;
  }

  @NotNull
  public AlertConfigBuilder minRequestRate(double minRequestRate) {
    this.minRequestRate = Option.some(minRequestRate);
    return this;
  }

}
