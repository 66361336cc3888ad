/*
 * Builds, once when the class loads, a table from each encoding's written name to its constant and
 * hands it to EnumParser as the shared parser.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.parsers.EnumParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the encoding of fmt=: the encoding's name in any case, with '-' for '_' (e.g. "webp-lossy").
 */
public class ImageEncodingParser {
  public static final Parser<ImageEncodingEnum> DEFAULT;

  static {
    final Map<String, ImageEncodingEnum> names = new HashMap<String, ImageEncodingEnum>();
    for (ImageEncodingEnum encoding : ImageEncodingEnum.values()) {
      names.put(encodingName(encoding), encoding);
    }
    DEFAULT = EnumParser.enumParser(ImageEncodingEnum.class, false, names);
  }

  /**
   * An underscore becomes a hyphen and letters are lowered, so A_B gives "a-b"; FmtSpec.toString
   * writes names through here, so written and parsed names match.
   */
  static String encodingName(ImageEncodingEnum encoding) {
    return encoding.name().replace('_', '-').toLowerCase();
  }

  private ImageEncodingParser() {
  }
}
