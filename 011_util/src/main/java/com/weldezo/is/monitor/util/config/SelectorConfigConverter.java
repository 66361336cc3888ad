/*
 * Converts between a comma-separated string of data point names and a SelectorConfig, through the
 * single instance from selectorConfigConverter(). convert splits the text and sorts each token: an
 * exact StandardDataPoint constant name becomes a standard point, and any other token becomes a
 * custom point. revert writes the standard points and then the custom points back, joined by ", ".
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.SelectorConfig;
import com.weldezo.is.util.Converter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SelectorConfigConverter extends Converter<String, SelectorConfig> {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final SelectorConfig.StandardDataPoint[] EMPTY_STANDARD_DATA_POINT_ARRAY = new SelectorConfig.StandardDataPoint[0];

  public static Converter<String, SelectorConfig> selectorConfigConverter() {
    return INSTANCE;
  }

  private SelectorConfigConverter() {
    super(String.class, SelectorConfig.class);
  }

  @NotNull
  public SelectorConfig convert(@NotNull String src) throws ConversionException {
    // Same splitting rule as AggregationListConverter, but no upper-casing follows. An empty input
    // still yields one empty token, because String.split returns the original string when nothing
    // matches.
    String[] list = src.split(" *, *");

    List<SelectorConfig.StandardDataPoint> standardDataPointList = new ArrayList<SelectorConfig.StandardDataPoint>();
    List<String> customDataPointList = new ArrayList<String>();
    for (String dataPoint : list) {
      try {
        // Enum.valueOf matches exact, case-sensitive names. If X is a constant, "X" becomes a
        // standard point while "x" becomes a custom one.
        SelectorConfig.StandardDataPoint standardDataPoint = SelectorConfig.StandardDataPoint.valueOf(dataPoint);
        standardDataPointList.add(standardDataPoint);
      } catch (IllegalArgumentException ignore) {
        // An IllegalArgumentException is the signal for "not a standard point", so every
        // non-matching token lands here. The empty token from empty input becomes a custom point
        // "".
        customDataPointList.add(dataPoint);
      }
    }
    return SelectorConfig.selectorConfig(standardDataPointList, customDataPointList);
  }

  @NotNull
  public String revert(@NotNull SelectorConfig src) throws ConversionException {
    List<String> dataPoints = new ArrayList<String>();
    // Standard points are always written before custom ones, so any interleaving in the input is
    // lost. The result is the comma-separated list without brackets.
    for (SelectorConfig.StandardDataPoint standard : src.getStandardDataPoints()) {
      // The constant name is upper-cased, so convert reads it back as the same constant only when
      // that name is itself upper case.
      dataPoints.add(standard.name().toUpperCase());
    }
    for (String custom : src.getCustomDataPoints()) {
      dataPoints.add(custom);
    }

    return StringUtils.join(dataPoints, ", ");
  }

  private static final Converter<String, SelectorConfig> INSTANCE = new SelectorConfigConverter();
}
