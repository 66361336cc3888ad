/*
 * Wraps a 16-byte digest as a cache key whose equality and hash come from the digest bytes, so
 * keys built from equal digests match. A key can be made from a MessageDigest, from raw bytes or
 * from base-16 text; toString gives that base-16 text, which createDigestKeyFromBase16Digest turns
 * back into an equal key.
 */
package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.coders.Base16Coder;

import java.security.MessageDigest;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * CacheKey of an MD5 digest.
 */
public final class DigestKey implements CacheKey {
  private static final long serialVersionUID = 1L;

  static final int DIGEST_LENGTH = 16;

  private final byte[] digest;

  private DigestKey(@NotNull byte[] digest) {
    assert digest.length == DIGEST_LENGTH : digest.length;
    this.digest = digest;
  }

  @NotNull
  public static CacheKey createDigestKey(@NotNull MessageDigest digest) {
    // digest() completes the hash and resets the MessageDigest, so the key covers all data fed to
    // it so far.
    return createDigestKey(digest.digest());
  }

  @NotNull
  static CacheKey createDigestKey(@NotNull byte[] digest) {
    return new DigestKey(digest);
  }

  @NotNull
  public static CacheKey createDigestKeyFromBase16Digest(@NotNull String base16Digest) throws ParsingException {
    final byte[] digest = Base16Coder.base16Coder().decode(base16Digest);
    // Text that decodes to any length but 16 bytes is refused with code 4 before a key is built.
    if (digest.length != DIGEST_LENGTH)
      throw new ParsingException(4, base16Digest, null);
    return new DigestKey(digest);
  }

  @NotNull
  public byte[] getDigest() {
    return digest;
  }

  @NotNull
  public String getBase16Digest() {
    return Base16Coder.base16Coder().encode(digest);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DigestKey && Arrays.equals(digest, ((DigestKey) o).digest);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(digest);
  }

  @Override
  public String toString() {
    return getBase16Digest();
  }
}
