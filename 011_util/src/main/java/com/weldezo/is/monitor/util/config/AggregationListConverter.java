/*
 * Converts between a comma-separated string of aggregation function names and a list of
 * AggregationFunction values. Callers reach it only through the single instance from
 * aggregationListConverter(). convert splits, upper-cases and keeps known names; revert joins
 * constant names back with ", ".
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.monitor.util.AggregationFunction;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Converter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AggregationListConverter extends Converter<String, List<AggregationFunction>> {
  public static Converter<String, List<AggregationFunction>> aggregationListConverter() {
    return INSTANCE;
  }

  private AggregationListConverter() {
    // A parameterised class literal cannot be written in Java, so the raw List class is cast to
    // the generic target type.
    super(String.class, ClassUtil.<List<AggregationFunction>>genericCast(List.class, null));
  }

  @NotNull
  public List<AggregationFunction> convert(@NotNull String src) throws ConversionException {
    // Only spaces touching a comma are removed, so with input "a , b" the pieces are "a" and "b".
    // A leading space on the whole string stays on the first piece, and that piece is then not a
    // known name.
    String[] list = src.split(" *, *");

    List<AggregationFunction> aggregationList = new ArrayList<AggregationFunction>();
    for (String s : list) {
      String upperCase = s.toUpperCase();
      // Names missing from AGGREGATION_FUNCTIONS never reach valueOf. Unknown entries are dropped
      // without an exception, and the result may be empty.
      if (AggregationFunction.AGGREGATION_FUNCTIONS.contains(upperCase)) {
        aggregationList.add(AggregationFunction.valueOf(upperCase));
      }
    }

    return aggregationList;
  }

  @NotNull
  public String revert(@NotNull List<AggregationFunction> src) throws ConversionException {
    List<String> aggregationList = new ArrayList<String>();
    for (AggregationFunction af : src) {
      aggregationList.add(af.name());
    }
    // Produces a comma-separated form, e.g. "A, B" for two functions named A and B.
    return StringUtils.join(aggregationList, ", ");
  }

  private static final Converter<String, List<AggregationFunction>> INSTANCE = new AggregationListConverter();
}
