package com.weldezo.is.provider.ruleset;

/**
 * Whether a substitution replaces the first match of its expression or every match.
 */
public enum ReplaceEnum {
  FIRST,
  ALL
}
