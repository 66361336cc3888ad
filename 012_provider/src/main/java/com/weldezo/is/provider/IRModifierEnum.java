package com.weldezo.is.provider;

/**
 * The keys of an image rendering request's modifier lists (catalog IR macros): I_MACRO for
 * "$name$" macros. The rendering modifiers join as the image rendering path brings them.
 */
public enum IRModifierEnum {
  I_MACRO
}
