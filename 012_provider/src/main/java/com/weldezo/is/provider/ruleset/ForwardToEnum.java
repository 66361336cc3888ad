package com.weldezo.is.provider.ruleset;

/**
 * The servlets a request may be forwarded to; the lower-cased name is the servlet path, e.g.
 * "/image/...". IMAGE serves images, RENDER renders them and STATIC serves static content.
 */
public enum ForwardToEnum {
  IMAGE,
  RENDER,
  STATIC
}
