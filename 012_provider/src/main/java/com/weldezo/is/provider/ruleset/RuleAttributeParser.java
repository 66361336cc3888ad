package com.weldezo.is.provider.ruleset;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.parsers.EnumParser;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a rule attribute's name, ignoring case; an unknown name fails with code 3.
 */
public class RuleAttributeParser {

  private static final Parser<RuleAttributeEnum<?>> PARSER =
    EnumParser.enumParser(RuleAttributeEnum.helper().valueClass(), false, RuleAttributeEnum.helper().values());

  @NotNull
  public static Parser<RuleAttributeEnum<?>> ruleAttributeEnumParser() {
    return PARSER;
  }

  private RuleAttributeParser() {
  }
}
