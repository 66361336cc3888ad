/*
 * Turns a record's user-data text into UserData. The text first goes through the FID text parser,
 * then is read line by line into trimmed-key and localized-value pairs kept in input order. At the
 * first line without a usable key, the whole text is parsed as one localized value instead.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.catalog.util.localization.LocalizedTextParser;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a record's user data (catalog text): when every non-blank line is "key=value" with a key,
 * label-value pairs; otherwise the whole text unformatted. Values are localized text.
 */
public class UserDataParser implements Parser<UserData> {
  private static final Parser<UserData> INSTANCE = new UserDataParser();

  @NotNull
  public static Parser<UserData> userDataParser() {
    return INSTANCE;
  }

  @Override
  @NotNull
  public UserData parse(@NotNull String value) throws ParsingException {
    final String text = FidTextParser.FID_TEXT_PARSER.parse(value);
    // Whitespace-only text gives the no-argument UserData rather than an empty map.
    if (text.trim().isEmpty()) {
      return UserData.userData();
    }
    final Map<String, LocalizedText> props = new LinkedHashMap<String, LocalizedText>();
    for (String line : text.split("\r?\n|\r")) {
      if (line.trim().isEmpty()) {
        continue;
      }
      final int eq = line.indexOf('=');
      // A line with no '=', a leading '=', or only spaces before it discards any pairs so far;
      // e.g. "a=1\nfree text" returns the full text, not {a=1}.
      if (eq <= 0 || line.substring(0, eq).trim().isEmpty()) {
        return UserData.userData(LocalizedTextParser.localizedTextParser().parse(text));
      }
      // A repeated key overwrites the earlier value; the value keeps its spaces and any further
      // '='.
      props.put(line.substring(0, eq).trim(), LocalizedTextParser.localizedTextParser().parse(line.substring(eq + 1)));
    }
    return UserData.userData(props);
  }

  private UserDataParser() {
  }
}
