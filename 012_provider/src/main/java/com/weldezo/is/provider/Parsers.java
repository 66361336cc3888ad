/*
 * Holds a shared parser that maps catalog text to ThumbTypeEnum constants through EnumParser.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.parsers.EnumParser;

/**
 * Parsers of catalog record values.
 */
public class Parsers {
  public static final Parser<ThumbTypeEnum> THUMB_TYPE_PARSER = EnumParser.enumParser(ThumbTypeEnum.class, false);

  private Parsers() {
  }
}
