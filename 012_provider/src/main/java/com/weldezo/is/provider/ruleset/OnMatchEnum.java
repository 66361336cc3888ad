package com.weldezo.is.provider.ruleset;

/**
 * What a matching rule does next: BREAK ends the rule set, CONTINUE goes on to the next rule and
 * ERROR rejects the request.
 */
public enum OnMatchEnum {
  BREAK,
  CONTINUE,
  ERROR
}
