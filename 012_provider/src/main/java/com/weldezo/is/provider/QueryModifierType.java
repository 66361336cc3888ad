package com.weldezo.is.provider;

/**
 * Kinds of query entries: a plain "key=value" modifier, a "$name$" macro, a "$name=value"
 * substitution pair, and a search-replace entry whose text is carried in the key.
 */
public enum QueryModifierType {
  MODIFIER,
  MACRO,
  SUBST,
  SEARCH_REPLACE
}
