/*
 * Turns characters from a Reader into JSON tokens on demand. Each nextToken call skips whitespace,
 * classifies the next character and stores the token's type and text, which tokenType and
 * tokenValue report until the next call. pushBack lets a reader look at one token and hand it
 * back, and the PushbackReader returns the one character that ended a number or a word.
 */
package com.weldezo.is.persistence.formats.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * Splits JSON text into tokens, one nextToken call at a time.
 */
public class JsonTokenizer {

  public enum Token {
    NULL, TRUE, FALSE, NUMBER, STRING, OPEN_OBJECT, CLOSE_OBJECT, OPEN_ARRAY, CLOSE_ARRAY, COMMA, COLON, END
  }

  @NotNull
  private final PushbackReader in;

  private Token tokenType;

  private String tokenValue;

  /**
   * Set by pushBack; the next nextToken clears it and returns tokenType again without reading,
   * with tokenValue unchanged. A second pushBack before that call adds nothing, so only one token
   * can be replayed.
   */
  private boolean pushedBack;

  @NotNull
  public static JsonTokenizer jsonTokenizer(@NotNull Reader in) {
    return new JsonTokenizer(in);
  }

  private JsonTokenizer(@NotNull Reader in) {
    this.in = new PushbackReader(in);
  }

  @NotNull
  public Token nextToken() throws IOException {
    if (pushedBack) {
      pushedBack = false;
      return tokenType;
    }
    int c = in.read();
    while (c != -1 && Character.isWhitespace(c)) {
      c = in.read();
    }
    switch (c) {
      case -1: return token(Token.END, "");
      case '{': return token(Token.OPEN_OBJECT, "{");
      case '}': return token(Token.CLOSE_OBJECT, "}");
      case '[': return token(Token.OPEN_ARRAY, "[");
      case ']': return token(Token.CLOSE_ARRAY, "]");
      case ',': return token(Token.COMMA, ",");
      case ':': return token(Token.COLON, ":");
      case '"': return token(Token.STRING, readString());
    }
    if (c == '-' || Character.isDigit(c)) {
      // Numbers are scanned loosely as a run of sign, digit, point and exponent characters, so
      // -1.5e3 stays one token; checking its form is left to whatever converts the text.
      return token(Token.NUMBER, readWhile((char) c, "+-.eE0123456789"));
    }
    // Any other start character is gathered together with the lower-case letters after it, so
    // "nul" or "True" fail as unexpected input.
    String word = readWhile((char) c, "abcdefghijklmnopqrstuvwxyz");
    if (word.equals("null")) {
      return token(Token.NULL, word);
    } else if (word.equals("true")) {
      return token(Token.TRUE, word);
    } else if (word.equals("false")) {
      return token(Token.FALSE, word);
    }
    throw new IOException("Unexpected input: " + word);
  }

  /**
   * Reads the next token, which must be of the given type.
   */
  public void nextToken(@NotNull Token expected) throws IOException {
    if (nextToken() != expected) {
      throw new IOException("Expected " + expected + ", found: " + tokenValue);
    }
  }

  /**
   * Makes the next nextToken call return the current token again.
   */
  public void pushBack() {
    pushedBack = true;
  }

  public Token tokenType() {
    return tokenType;
  }

  /**
   * The token's text; a string's without quotes and escapes.
   */
  public String tokenValue() {
    return tokenValue;
  }

  @NotNull
  private Token token(@NotNull Token type, @NotNull String value) {
    tokenType = type;
    tokenValue = value;
    return type;
  }

  @NotNull
  private String readWhile(char first, @NotNull String chars) throws IOException {
    StringBuilder result = new StringBuilder().append(first);
    int c = in.read();
    while (c != -1 && chars.indexOf(c) >= 0) {
      result.append((char) c);
      c = in.read();
    }
    // The character that ended the run goes back to the stream, so the next token starts with it,
    // such as the comma after 42.
    if (c != -1) {
      in.unread(c);
    }
    return result.toString();
  }

  @NotNull
  private String readString() throws IOException {
    StringBuilder result = new StringBuilder();
    // The opening quote is already consumed. The loop stops at the first unescaped quote, because
    // an escaped quote is consumed in the body and never reaches the loop test.
    for (int c = in.read(); c != '"'; c = in.read()) {
      if (c == -1) {
        throw new IOException("Missing closing quote: \"" + result);
      }
      if (c == '\\') {
        c = in.read();
        // Escapes not listed, such as quote, backslash and slash, fall through and keep the
        // escaped character itself.
        switch (c) {
          case 'b': c = '\b'; break;
          case 'f': c = '\f'; break;
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'u':
            char[] hex = new char[4];
            for (int i = 0; i < hex.length; i++) {
              hex[i] = (char) in.read();
            }
            try {
              // The four characters after u are parsed as hex, so the digits 0009 give character
              // 9, a tab.
              c = Integer.parseInt(new String(hex), 16);
            } catch (NumberFormatException e) {
              throw new IOException("Invalid escape: \\u" + new String(hex), e);
            }
            break;
          case -1:
            throw new IOException("Missing closing quote: \"" + result);
        }
      }
      result.append((char) c);
    }
    return result.toString();
  }
}
