package com.weldezo.is.util.text;

/**
 * Where parsing currently is; toString() names the place for messages (e.g. "file:line").
 */
public interface ParsingContext {
}
