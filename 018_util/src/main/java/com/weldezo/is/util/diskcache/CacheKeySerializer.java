/*
 * Writes a key as its raw digest bytes, with no length prefix. The digest length is fixed at
 * DigestKey.DIGEST_LENGTH, so load reads exactly that many bytes. There is a single shared
 * instance, reached through the factory method.
 */
package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A key as its digest bytes. Serializable, as the cache's status file holds it with the keys.
 */
public class CacheKeySerializer implements Serializer<CacheKey>, Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The serializer has no state, so one instance is shared by all callers.
   */
  private static final CacheKeySerializer INSTANCE = new CacheKeySerializer();

  private CacheKeySerializer() {
  }

  @NotNull
  public static Serializer<CacheKey> cacheKeySerializer() {
    return INSTANCE;
  }

  @Override
  public CacheKey load(DataInput in) throws IOException {
    final byte[] digest = new byte[DigestKey.DIGEST_LENGTH];
    // readFully throws EOFException if the input ends before DIGEST_LENGTH bytes have been read.
    in.readFully(digest);
    return DigestKey.createDigestKey(digest);
  }

  @Override
  public void store(CacheKey value, DataOutput out) throws IOException {
    // Load reads back exactly DIGEST_LENGTH bytes, so the two methods match only for digests of
    // that length.
    out.write(value.getDigest());
  }

  @Override
  public int dataLength() {
    // The fixed length of every stored key, in bytes.
    return DigestKey.DIGEST_LENGTH;
  }
}
