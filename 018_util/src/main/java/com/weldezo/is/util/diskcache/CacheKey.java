package com.weldezo.is.util.diskcache;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Key of a cache entry: a digest of what the entry was made from. Equal digests are equal keys.
 */
public interface CacheKey extends Serializable {

  @NotNull
  byte[] getDigest();

  /**
   * The digest in hex, as used for the entry's file name.
   */
  @NotNull
  String getBase16Digest();
}
