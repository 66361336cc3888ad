package com.weldezo.is.provider;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * A modifier value that holds "$name$" variables. It keeps the raw query text until the
 * substitution pairs are known, and is then converted by its modifier's converter.
 */
public class SubstPattern {
  private static final Pattern VARIABLE = Pattern.compile("\\$([^$]*)\\$");

  @NotNull
  private final String raw;
  private final boolean pedantic;
  @NotNull
  private final ModifierValueDecodingEnum valueDecoding;

  public SubstPattern(@NotNull String raw, boolean pedantic, @NotNull ModifierValueDecodingEnum valueDecoding) {
    this.raw = raw;
    this.pedantic = pedantic;
    this.valueDecoding = valueDecoding;
  }

  /**
   * Replaces each "$name$" whose name (any case) has a pair; an unknown name stays as it is, or
   * fails when pedantic. The result is decoded as the modifier asks and then converted.
   */
  public Object resolve(@NotNull Map<String, String> substPairs, @NotNull Converter<String, ?> converter)
      throws ParsingException {
    final Matcher matcher = VARIABLE.matcher(raw);
    final StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      final String value = substPairs.get(matcher.group(1).toUpperCase());
      if (value == null && pedantic) {
        throw new ParsingException(3, "Unknown substitution variable: " + matcher.group(1), null);
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    String text = result.toString();
    if (valueDecoding == ModifierValueDecodingEnum.EARLY_DECODING) {
      text = URLDecodeParser.urlDecodeParser().parse(text);
    }
    try {
      return converter.convert(text);
    } catch (ConversionException e) {
      throw new ParsingException(4, text, e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SubstPattern && raw.equals(((SubstPattern) o).raw);
  }

  @Override
  public int hashCode() {
    return raw.hashCode();
  }

  @Override
  public String toString() {
    return raw;
  }
}
