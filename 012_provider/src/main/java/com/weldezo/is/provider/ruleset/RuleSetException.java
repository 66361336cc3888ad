/*
 * Signals that a request was refused by the rule set, carrying the refused query as the "query"
 * property.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * A rule with onMatch ERROR matched the request, which is then refused.
 */
public class RuleSetException extends ApplicationException {

  /**
   * Indexed by error code, so the single entry is the message for code 0.
   */
  private static final String[] MESSAGES = {
    "Request rejected by rule set",
  };

  public RuleSetException(int code, @Nullable String query, @Nullable String extra) {
    super(code, extra, null);
    setProperty("query", query);
  }

  @Override
  protected String getMessage(int code) {
    // Codes outside the table fall back to a generic text, e.g. code 2 gives "Rule set error 2".
    return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "Rule set error " + code;
  }
}
