package com.weldezo.is.provider;

/**
 * Whether a modifier's value is URL-decoded when the query is parsed (EARLY_DECODING) or handed
 * on raw for its own converter to decode (LATE_DECODING).
 */
public enum ModifierValueDecodingEnum {
  EARLY_DECODING,
  LATE_DECODING
}
