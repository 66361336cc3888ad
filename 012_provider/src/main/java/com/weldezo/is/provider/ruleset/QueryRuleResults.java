package com.weldezo.is.provider.ruleset;

import org.jetbrains.annotations.NotNull;

/**
 * The query a matching query rule produced and what the rule does next.
 */
public class QueryRuleResults {
  @NotNull
  private final String query;
  @NotNull
  private final OnMatchEnum onMatch;

  public QueryRuleResults(@NotNull String query, @NotNull OnMatchEnum onMatch) {
    this.query = query;
    this.onMatch = onMatch;
  }

  @NotNull
  public String getQuery() {
    return query;
  }

  @NotNull
  public OnMatchEnum getOnMatch() {
    return onMatch;
  }
}
