package com.weldezo.is.provider;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;

/**
 * Parses a resolution (pixels per inch): a positive number.
 */
public class ResolutionParser {
  public static final Parser<Double> DEFAULT = ParserUtil.doubleParserPositive();

  private ResolutionParser() {
  }
}
