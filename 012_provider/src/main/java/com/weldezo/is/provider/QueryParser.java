/*
 * Turns a raw query string into a Query. It scans the characters once, tracking brace depth, and
 * hands each top-level piece to parseModifier, which classifies it by a leading '$' and its first
 * '='. Entries parsed before an error stay in the returned query next to that error.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.callbacks.Option.some;
import static com.weldezo.is.util.collections.CollectionUtil.list;

/**
 * Splits a query at the '&' outside braces (so embedded requests such as "src=is{a?b=1&c=2}" stay
 * whole) into "key=value" modifiers, "$name$" macros and "$name=value" substitution pairs. Values
 * stay raw; macro names are URL-decoded. A malformed entry stops the parsing, and the error is kept
 * in the query instead of being thrown.
 */
public class QueryParser implements Parser<Query> {
  private static final QueryParser INSTANCE = new QueryParser();

  @NotNull
  public static QueryParser queryParser() {
    return INSTANCE;
  }

  @Override
  @NotNull
  public Query parse(@NotNull String query) {
    final List<QueryModifier> modifiers = list();
    try {
      int depth = 0;
      int start = 0;
      for (int i = 0; i <= query.length(); ++i) {
        // Past the end a virtual '&' is read, so the last entry is flushed by the same branch;
        // e.g. "a=1&b=2" yields a=1 at i=3 and b=2 at i=7.
        final char c = i < query.length() ? query.charAt(i) : '&';
        if (c == '{') {
          ++depth;
        } else if (c == '}') {
          // A '}' with no open '{' fails at once, while '&' inside braces (depth above zero) is
          // not treated as a separator.
          if (--depth < 0) {
            throw new ParsingException(0, "Unbalanced braces in the query: " + query, null);
          }
        } else if (c == '&' && depth == 0) {
          // Empty pieces, as from "a=1&&b=2" or a leading '&', are skipped and never reach
          // parseModifier, which reads charAt(0).
          if (i > start) {
            modifiers.add(parseModifier(query.substring(start, i)));
          }
          start = i + 1;
        }
      }
      // An unclosed '{' is detected only after the whole string is scanned, so every top-level
      // entry before it is already kept.
      if (depth != 0) {
        throw new ParsingException(0, "Unbalanced braces in the query: " + query, null);
      }
    } catch (ParsingException e) {
      return new Query(modifiers, some(e));
    }
    return new Query(modifiers, Option.<ParsingException>none());
  }

  @NotNull
  private static QueryModifier parseModifier(@NotNull String entry) throws ParsingException {
    // Only the first '=' splits, so "a=b=c" gives key a and value b=c.
    final int eq = entry.indexOf('=');
    if (entry.charAt(0) == '$') {
      // eq > 1 requires a non-empty name, so "$=x" is rejected and "$n=v" gives SUBST n with value
      // v.
      if (eq > 1) {
        return new QueryModifier(QueryModifierType.SUBST, entry.substring(1, eq), entry.substring(eq + 1));
      }
      // A macro needs no '=' and at least one character between the dollars; "$$", "$a" and "$ab"
      // all fail.
      if (eq < 0 && entry.length() > 2 && entry.charAt(entry.length() - 1) == '$') {
        final String name = URLDecodeParser.urlDecodeParser().parse(entry.substring(1, entry.length() - 1));
        return new QueryModifier(QueryModifierType.MACRO, name, "");
      }
      throw new ParsingException(4, "Invalid macro or substitution: " + entry, null);
    }
    return eq < 0
      ? new QueryModifier(QueryModifierType.MODIFIER, entry, "")
      : new QueryModifier(QueryModifierType.MODIFIER, entry.substring(0, eq), entry.substring(eq + 1));
  }
}
