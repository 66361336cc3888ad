/*
 * Holds an immutable fmt= value built through a Builder, which starts at JPEG with no encoding, no
 * color space and no alpha. toString writes the fmt= text, and the Adapter maps the spec to and
 * from that text for XML binding by way of FmtSpecConverter. Equality compares all four fields,
 * the enums by identity.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fmt= value: response format, alpha, color space and encoding (null when not given).
 */
@XmlJavaTypeAdapter(type = String.class, value = FmtSpec.Adapter.class)
public class FmtSpec implements Serializable {
  @NotNull
  public final ResponseFormatEnum format;
  @Nullable
  public final ImageEncodingEnum encoding;
  @Nullable
  public final ColorSpaceEnum colorSpace;
  public final boolean hasAlpha;

  @NotNull
  public static Builder fmtSpecBuilder() {
    return new Builder();
  }

  private FmtSpec(@NotNull Builder builder) {
    format = builder.format;
    encoding = builder.encoding;
    colorSpace = builder.colorSpace;
    hasAlpha = builder.hasAlpha;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FmtSpec that = (FmtSpec) o;
    return format == that.format && encoding == that.encoding && colorSpace == that.colorSpace && hasAlpha == that.hasAlpha;
  }

  @Override
  public int hashCode() {
    // The format is never null and is hashed directly; each nullable field adds 0 when absent.
    int result = format.hashCode();
    result = 31 * result + (encoding != null ? encoding.hashCode() : 0);
    result = 31 * result + (colorSpace != null ? colorSpace.hashCode() : 0);
    return 31 * result + (hasAlpha ? 1 : 0);
  }

  /**
   * The fmt= text that parses back to this spec, e.g. "tif-alpha,cmyk,lzw". DEFLATE and PSD always
   * have alpha and no "-alpha" token; the encoding is written only for the formats that take one.
   */
  @Override
  public String toString() {
    // Underscores in the format's name become hyphens and letters are lowered, so PTIF becomes
    // "ptif".
    final StringBuilder result = new StringBuilder(format.name().replace('_', '-').toLowerCase());
    // DEFLATE and PSD imply alpha, so no "-alpha" is written for them even when the flag is set.
    if (hasAlpha && format != ResponseFormatEnum.DEFLATE && format != ResponseFormatEnum.PSD) {
      result.append("-alpha");
    }
    // Only these four formats write an encoding; for any other format a set encoding is left out
    // of the text.
    final boolean takesEncoding = format == ResponseFormatEnum.TIF || format == ResponseFormatEnum.PTIF ||
        format == ResponseFormatEnum.PDF || format == ResponseFormatEnum.WEBP;
    // The color space slot is written, empty if need be, whenever an encoding follows, so the
    // encoding stays third: TIF with an encoding and no color space gives "tif,," followed by the
    // encoding.
    if (colorSpace != null || (takesEncoding && encoding != null)) {
      result.append(',').append(colorSpace != null ? colorSpace.name().toLowerCase() : "");
    }
    if (takesEncoding && encoding != null) {
      // Uses the name form ImageEncodingParser accepts, so the written encoding parses back to the
      // same constant.
      result.append(',').append(ImageEncodingParser.encodingName(encoding));
    }
    return result.toString();
  }

  /**
   * Each setter returns the builder for chaining; getProduct may be called again and gives a new
   * spec from the current values each time.
   */
  public static class Builder implements Factory<FmtSpec> {
    @NotNull
    private ResponseFormatEnum format = ResponseFormatEnum.JPEG;
    @Nullable
    private ImageEncodingEnum encoding;
    @Nullable
    private ColorSpaceEnum colorSpace;
    private boolean hasAlpha;

    public Builder format(@NotNull ResponseFormatEnum format) {
      this.format = format;
      return this;
    }

    public Builder encoding(@Nullable ImageEncodingEnum encoding) {
      this.encoding = encoding;
      return this;
    }

    public Builder colorSpace(@Nullable ColorSpaceEnum colorSpace) {
      this.colorSpace = colorSpace;
      return this;
    }

    public Builder hasAlpha(boolean hasAlpha) {
      this.hasAlpha = hasAlpha;
      return this;
    }

    @NotNull
    @Override
    public FmtSpec getProduct() {
      return new FmtSpec(this);
    }
  }

  /**
   * The wire form: the fmt= text FmtSpecConverter reads and writes.
   */
  public static class Adapter extends NullSafeXmlAdapter<String, FmtSpec> {
    public Adapter() {
      super(String.class, FmtSpec.class);
    }

    @Override
    @NotNull
    protected String doMarshal(@NotNull FmtSpec v) {
      // Marshalling goes through the converter's revert rather than toString, so the wire text is
      // whatever FmtSpecConverter writes.
      return FmtSpecConverter.fmtSpecConverter().revert(v);
    }

    @Override
    @NotNull
    protected FmtSpec doUnmarshal(@NotNull String v) {
      return FmtSpecConverter.fmtSpecConverter().convert(v);
    }
  }
}
