package com.weldezo.is.provider;

import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed query: its entries in query order, and the error that stopped the parsing, if any.
 */
public class Query {
  @NotNull
  private final List<QueryModifier> modifiers;
  @NotNull
  private final Option<ParsingException> parsingException;

  public Query(@NotNull List<QueryModifier> modifiers, @NotNull Option<ParsingException> parsingException) {
    this.modifiers = modifiers;
    this.parsingException = parsingException;
  }

  @NotNull
  public List<QueryModifier> getModifiers() {
    return modifiers;
  }

  @NotNull
  public Option<ParsingException> getParsingException() {
    return parsingException;
  }

  /**
   * The raw value of the last modifier with the given key (ignoring case), or null.
   */
  @Nullable
  public String getLastModifier(@NotNull String key) {
    String result = null;
    for (QueryModifier modifier : modifiers) {
      if (modifier.getType() == QueryModifierType.MODIFIER && modifier.getKey().equalsIgnoreCase(key)) {
        result = modifier.getValue();
      }
    }
    return result;
  }

  public <T> T getLastModifier(@NotNull String key, @NotNull Parser<T> parser, T defaultValue) throws ParsingException {
    final String value = getLastModifier(key);
    return value == null ? defaultValue : parser.parse(value);
  }
}
