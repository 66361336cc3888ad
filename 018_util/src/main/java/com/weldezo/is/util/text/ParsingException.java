/*
 * Parsing error carrying a numeric code whose default message is looked up by position in a fixed
 * table.
 */
package com.weldezo.is.util.text;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

public class ParsingException extends ApplicationException {

  private static final String[] MESSAGES = {
    "Syntax error",
    "Unexpected character",
    "Missing closing quote",
    "Unknown name",
    "Invalid value",
    "Missing value",
    "Value out of range",
    "Incomplete value",
    "Invalid value",
    "Malformed value",
  };

  public ParsingException(int code, @Nullable String msg, @Nullable Throwable cause) {
    super(code, msg, cause);
  }

  @Override
  protected String getMessage(int code) {
    // Code 3 gives "Unknown name"; a negative code or one past the table's end gets a generic
    // message with the number.
    return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "Parsing error " + code;
  }
}
