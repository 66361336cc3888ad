package com.weldezo.is.provider;

import com.weldezo.is.util.text.Parser;

import org.jetbrains.annotations.NotNull;

/**
 * Un-escapes catalog ("FID") text, whose one-line cells write a line break as "\n", a tab as "\t"
 * and a backslash as "\\". Other backslashes stay as they are.
 */
public class FidTextParser implements Parser<String> {
  public static final Parser<String> FID_TEXT_PARSER = new FidTextParser();

  @Override
  @NotNull
  public String parse(@NotNull String value) {
    final StringBuilder result = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); ++i) {
      final char c = value.charAt(i);
      final char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
      if (c == '\\' && (next == 'n' || next == 't' || next == '\\')) {
        result.append(next == 'n' ? '\n' : next == 't' ? '\t' : '\\');
        ++i;
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  private FidTextParser() {
  }
}
