package com.weldezo.is.provider;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.TextEncodingTypeEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The req= value: the request type, and for text responses their format and encoding (null when
 * not given) and a version (0 when not given).
 */
public class RequestTypeSpec implements Serializable {
  @NotNull
  public RequestTypeEnum type;
  public int version;
  @Nullable
  public TextEncodingTypeEnum encoding;
  @Nullable
  public TextResponseTypeEnum format;

  /**
   * A new image request spec (the fields are mutable, so it is never shared).
   */
  @NotNull
  public static RequestTypeSpec requestTypeSpec() {
    return new Builder().getProduct();
  }

  private RequestTypeSpec(@NotNull Builder builder) {
    type = builder.type;
    version = builder.version;
    encoding = builder.encoding;
    format = builder.format;
  }

  /**
   * The req= text that parses back to this spec, e.g. "userdata,json,UTF-8".
   */
  @Override
  public String toString() {
    return RequestTypeSpecConverter.requestTypeSpecConverter().revert(this);
  }

  public static class Builder implements Factory<RequestTypeSpec> {
    @NotNull
    private RequestTypeEnum type = RequestTypeEnum.IMG;
    private int version;
    @Nullable
    private TextEncodingTypeEnum encoding;
    @Nullable
    private TextResponseTypeEnum format;

    public Builder type(@NotNull RequestTypeEnum type) {
      this.type = type;
      return this;
    }

    public Builder version(int version) {
      this.version = version;
      return this;
    }

    public Builder encoding(@Nullable TextEncodingTypeEnum encoding) {
      this.encoding = encoding;
      return this;
    }

    public Builder format(@Nullable TextResponseTypeEnum format) {
      this.format = format;
      return this;
    }

    @NotNull
    @Override
    public RequestTypeSpec getProduct() {
      return new RequestTypeSpec(this);
    }
  }
}
