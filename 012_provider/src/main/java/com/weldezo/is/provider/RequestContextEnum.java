package com.weldezo.is.provider;

/**
 * The serving context a request (and a rule set rule) belongs to: image serving, image rendering,
 * static content, or the asset rules that run before the others.
 */
public enum RequestContextEnum {
  IS,
  IR,
  STATIC,
  ASSET
}
