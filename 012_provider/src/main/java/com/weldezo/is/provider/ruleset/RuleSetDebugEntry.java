package com.weldezo.is.provider.ruleset;

import com.weldezo.is.provider.HTTPHeader;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One matched rule, as the debug XML shows it: its place in the rule set, kind, expression and
 * substitution, the URL it produced and its attributes and headers.
 */
public class RuleSetDebugEntry {
  public final int position;
  @NotNull
  public final String ruleType;
  @Nullable
  public final String expression;
  @Nullable
  public final String substitution;
  @NotNull
  public final String transformedUrl;
  @NotNull
  public final Map<String, String> matchedAttributes;
  @NotNull
  public final List<HTTPHeader> matchedHeaders;

  public RuleSetDebugEntry(int position, @NotNull String ruleType, @Nullable String expression, @Nullable String substitution,
                           @NotNull String transformedUrl, @NotNull Map<String, String> matchedAttributes,
                           @NotNull List<HTTPHeader> matchedHeaders) {
    this.position = position;
    this.ruleType = ruleType;
    this.expression = expression;
    this.substitution = substitution;
    this.transformedUrl = transformedUrl;
    this.matchedAttributes = matchedAttributes;
    this.matchedHeaders = matchedHeaders;
  }
}
