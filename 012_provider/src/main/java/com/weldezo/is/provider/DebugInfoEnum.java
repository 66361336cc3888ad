package com.weldezo.is.provider;

/**
 * The debug= values of a request.
 */
public enum DebugInfoEnum {
  NONE,
  SLENG,
  RUN_DEBUGGER,
  QUERY,
  SERVER_PROPS,
  SERVER_STATISTICS,
  RESPONSE_PROPS,
  RECORD,
  CATALOG,
  RULESET,
  NO_REDIRECT,
  CHECK_REDIRECT,
  RENDER_SCENE,
  RENDER_STATE
}
