package com.weldezo.is.provider;

/**
 * The keys of an image rendering request's modifier lists (query, IR record modifiers, catalog IR
 * macros): the URL commands (debug= is DEBUG; obj= selects a vignette object, src= applies a
 * material record to it), I_MACRO for "$name$" macros.
 */
public enum IRModifierEnum {
  REQ, DEBUG, ID, CACHE, FMT, QLT, BGC, WID, HEI, SCL, OBJ, SRC, I_MACRO
}
