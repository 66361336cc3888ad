package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A key as its digest bytes.
 */
public class CacheKeySerializer implements Serializer<CacheKey> {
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
    in.readFully(digest);
    return DigestKey.createDigestKey(digest);
  }

  @Override
  public void store(CacheKey value, DataOutput out) throws IOException {
    out.write(value.getDigest());
  }

  @Override
  public int dataLength() {
    return DigestKey.DIGEST_LENGTH;
  }
}
