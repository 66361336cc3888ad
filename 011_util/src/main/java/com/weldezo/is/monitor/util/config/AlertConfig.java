/*
 * Copies the six alert thresholds from an AlertConfigBuilder into final fields. Each Option is
 * taken as the builder holds it, so an unset threshold stays empty instead of getting a default,
 * and readers must check isDefined before use.
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * Alert thresholds; none where the builder left them unset.
 */
public class AlertConfig {
  @NotNull
  public final Option<Double> minTrafficForAlerts;

  @NotNull
  public final Option<Long> maxAverageResponseTime;

  @NotNull
  public final Option<Double> maxErrorRate;

  @NotNull
  public final Option<Integer> maxOverlap;

  @NotNull
  public final Option<Long> lockedThreshold;

  @NotNull
  public final Option<Double> minRequestRate;

  public AlertConfig(@NotNull AlertConfigBuilder src) {
    this.minTrafficForAlerts = src.minTrafficForAlerts;
    this.maxAverageResponseTime = src.maxAverageResponseTime;
    this.maxErrorRate = src.maxErrorRate;
    this.maxOverlap = src.maxOverlap;
    this.lockedThreshold = src.lockedThreshold;
    this.minRequestRate = src.minRequestRate;
  }
}
