/*
 * Same classification as SelectorConfigConverter, but the data points arrive already as a list of
 * strings, so no splitting or trimming takes place. convert matches each entry against
 * StandardDataPoint by exact name and treats the rest as custom points. revert returns standard
 * points first and custom points after, so a round trip reorders mixed input. One instance exists,
 * reached through selectorConfigListConverter().
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.SelectorConfig;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Converter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public class SelectorConfigListConverter extends Converter<List<String>, SelectorConfig> {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final SelectorConfig.StandardDataPoint[] EMPTY_STANDARD_DATA_POINT_ARRAY = new SelectorConfig.StandardDataPoint[0];

  public static Converter<List<String>, SelectorConfig> selectorConfigListConverter() {
    return INSTANCE;
  }

  private SelectorConfigListConverter() {
    // Uses the same generic cast as AggregationListConverter, because List<String>.class cannot be
    // written.
    super(ClassUtil.<List<String>>genericCast(List.class, null), SelectorConfig.class);
  }

  @NotNull
  public SelectorConfig convert(@NotNull List<String> src) throws ConversionException {
    List<SelectorConfig.StandardDataPoint> standardDataPointList = new ArrayList<SelectorConfig.StandardDataPoint>();
    List<String> customDataPointList = new ArrayList<String>();
    // Entries are used exactly as given. An entry with surrounding spaces, such as " X", fails
    // valueOf and becomes a custom point. A null entry makes valueOf throw NullPointerException,
    // which the catch below does not handle.
    for (String dataPoint : src) {
      try {
        SelectorConfig.StandardDataPoint standardDataPoint = SelectorConfig.StandardDataPoint.valueOf(dataPoint);
        standardDataPointList.add(standardDataPoint);
      } catch (IllegalArgumentException ignore) {
        customDataPointList.add(dataPoint);
      }
    }
    return SelectorConfig.selectorConfig(standardDataPointList, customDataPointList);
  }

  @NotNull
  public List<String> revert(@NotNull SelectorConfig src) throws ConversionException {
    // A new list is built on each call, so changing the result does not touch src.
    List<String> dataPoints = new ArrayList<String>();
    for (SelectorConfig.StandardDataPoint standard : src.getStandardDataPoints()) {
      dataPoints.add(standard.name().toUpperCase());
    }
    for (String custom : src.getCustomDataPoints()) {
      dataPoints.add(custom);
    }

    return dataPoints;
  }

  private static final Converter<List<String>, SelectorConfig> INSTANCE = new SelectorConfigListConverter();
}
