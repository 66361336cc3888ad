/*
 * Builds immutable response bodies through static factories. The byte and message factories
 * compute the digest from the bytes and take the content type from the MIME type, while
 * createResponseAttributes takes length, digest and content type as given and holds no bytes.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.Digest;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.text.coders.Base16Coder;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of a response with its content type and digest (the ETag). A body proxied from another
 * server is not held: only its length, digest and content type are.
 */
public class ResponseData {
  @Nullable
  private final byte[] data;
  /**
   * The size is kept apart from the bytes so that a body without bytes still reports its length;
   * for held bytes it equals data.length.
   */
  private final int size;
  @NotNull
  private final String digest;
  @NotNull
  private final String contentType;
  @Nullable
  private final MimeTypeEnum mimeType;

  private ResponseData(@Nullable byte[] data, int size, @NotNull String digest, @NotNull String contentType,
                       @Nullable MimeTypeEnum mimeType) {
    this.data = data;
    this.size = size;
    this.digest = digest;
    this.contentType = contentType;
    this.mimeType = mimeType;
  }

  @NotNull
  public static ResponseData createResponseData(@NotNull byte[] data, @NotNull MimeTypeEnum mimeType) {
    return new ResponseData(data, data.length, getDigest(data), mimeType.toString(), mimeType);
  }

  /**
   * Text in the encoding: the content type names its charset.
   */
  @NotNull
  public static ResponseData createResponseData(@NotNull byte[] data, @NotNull TextEncodingTypeEnum encoding,
                                                @NotNull MimeTypeEnum mimeType) {
    // The content type is the MIME type's text followed by "; charset=" and the encoding's text,
    // so the same MIME type yields a different content type for each encoding.
    return new ResponseData(data, data.length, getDigest(data), mimeType + "; charset=" + encoding, mimeType);
  }

  @NotNull
  public static ResponseData createResponseMessage(@NotNull String message, @NotNull MimeTypeEnum mimeType) {
    return createResponseMessage(message, TextEncodingTypeEnum.DEFAULT, mimeType);
  }

  @NotNull
  public static ResponseData createResponseMessage(@NotNull String message, @NotNull TextEncodingTypeEnum encoding,
                                                   @NotNull MimeTypeEnum mimeType) {
    try {
      // The encoding's text is used as the Java charset name; a name the JVM does not know becomes
      // an IllegalArgumentException carrying that name.
      return createResponseData(message.getBytes(encoding.toString()), encoding, mimeType);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(encoding.toString(), e);
    }
  }

  @NotNull
  public static ResponseData createResponseAttributes(int length, @NotNull String digest, @NotNull String contentType) {
    // The MIME type is null here, and the given digest and length are not checked against any
    // bytes.
    return new ResponseData(null, length, digest, contentType, null);
  }

  /**
   * The MD5 of the data, in base 16.
   */
  @NotNull
  public static String getDigest(@NotNull byte[] data) {
    // Equal bytes always give equal digests, which lets the digest act as the ETag.
    return Base16Coder.base16Coder().encode(Digest.createMessageDigest().digest(data));
  }

  /**
   * Null for a proxied body.
   */
  @Nullable
  public byte[] getData() {
    return data;
  }

  public int getSize() {
    return size;
  }

  @NotNull
  public String getDigest() {
    return digest;
  }

  @NotNull
  public String getContentType() {
    return contentType;
  }

  @Nullable
  public MimeTypeEnum getMimeType() {
    return mimeType;
  }
}
