/*
 * Supplies one shared parser that reads an expiration as a long and accepts -1 for unset, zero, or
 * any positive millisecond count, rejecting everything below -1.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.LongParser;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a record's expiration: a time to live in milliseconds, or -1 when unset.
 */
public class ExpirationConverter {
  private static final Parser<Long> EXPIRATION_PARSER = new Parser<Long>() {
    @Override
    @NotNull
    public Long parse(@NotNull String value) throws ParsingException {
      final long result = LongParser.DEFAULT.parse(value);
      // Only -1 may be negative: "-5" fails here with code 6, while "-1" and "0" are returned as
      // read.
      if (result < -1) {
        throw new ParsingException(6, "Expiration below -1: " + value, null);
      }
      return result;
    }
  };

  @NotNull
  public static Parser<Long> expirationParser() {
    return EXPIRATION_PARSER;
  }

  private ExpirationConverter() {
  }
}
