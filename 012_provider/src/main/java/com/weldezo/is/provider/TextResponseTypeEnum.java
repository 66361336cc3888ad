package com.weldezo.is.provider;

import com.weldezo.is.util.MimeTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * The format of a text response (the second token of req=) and its content type.
 */
public enum TextResponseTypeEnum {
  TEXT(MimeTypeEnum.TEXT_PLAIN),
  PROPS(MimeTypeEnum.TEXT_PLAIN),
  XML(MimeTypeEnum.TEXT_XML),
  JSON(MimeTypeEnum.APPLICATION_JSON),
  JAVASCRIPT(MimeTypeEnum.TEXT_JAVASCRIPT);

  @NotNull
  private final MimeTypeEnum mimeType;

  TextResponseTypeEnum(@NotNull MimeTypeEnum mimeType) {
    this.mimeType = mimeType;
  }

  @NotNull
  public MimeTypeEnum getMimeType() {
    return mimeType;
  }
}
