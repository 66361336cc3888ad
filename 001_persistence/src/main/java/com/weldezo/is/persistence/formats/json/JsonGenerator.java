/*
 * Low-level helpers that write JSON punctuation and quoted strings to a Writer. Nothing here
 * tracks nesting, so callers must emit the separators themselves and in the right order.
 */
package com.weldezo.is.persistence.formats.json;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

final class JsonGenerator {

  static void openObject(@NotNull Writer out) throws IOException {
    out.write('{');
  }

  static void closeObject(@NotNull Writer out) throws IOException {
    out.write('}');
  }

  static void writeColon(@NotNull Writer out) throws IOException {
    out.write(':');
  }

  static void writeComma(@NotNull Writer out) throws IOException {
    out.write(',');
  }

  /**
   * The value in double quotes; quotes, backslashes and control characters are escaped.
   */
  static void writeString(@NotNull Writer out, @NotNull String value) throws IOException {
    out.write('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A quote or backslash gets a backslash in front, so that JsonTokenizer's string reading
      // gives back the character itself.
      if (c == '"' || c == '\\') {
        out.write('\\');
        out.write(c);
      } else if (c < ' ') {
        // Characters below U+0020 become six-character hex escapes, so a newline goes out as a
        // backslash, the letter u and 000a; every other character, non-ASCII included, is written
        // as it is.
        out.write(String.format("\\u%04x", (int) c));
      } else {
        out.write(c);
      }
    }
    out.write('"');
  }

  private JsonGenerator() {
  }
}
