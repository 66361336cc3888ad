package com.weldezo.is.provider;

/**
 * The format of a text response (the second token of req=).
 */
public enum TextResponseTypeEnum {
  TEXT,
  PROPS,
  XML,
  JSON,
  JAVASCRIPT
}
