/*
 * Pairs an RGB color with localized label text as an immutable value. Equality and hash code use
 * both fields. The binary serializer writes the color and then the label, and load reads them back
 * in that same order. The Builder gives mutable access for XML binding through Adapter, and
 * getProduct builds a new instance from the builder's two fields.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSerializer;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

@XmlJavaTypeAdapter(type = ImageSetColorLabel.Builder.class, value = ImageSetColorLabel.Adapter.class)
public class ImageSetColorLabel implements Buildable<ImageSetColorLabel, ImageSetColorLabel.Builder>, Serializable {

  @NotNull
  public final Color color;
  @NotNull
  public final LocalizedText label;

  /**
   * The RGB requirement is checked only when assertions are enabled; otherwise any color space is
   * stored as given.
   */
  public ImageSetColorLabel(@NotNull final Color color, @NotNull final LocalizedText label) {
    assert color.getColorSpace() == ColorSpaceEnum.RGB : "Image set color labels require the color to be in RGB";
    this.color = color;
    this.label = label;
  }

  public static Serializer<ImageSetColorLabel> colorLabelSerializer() {
    return SERIALIZER;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageSetColorLabel that = (ImageSetColorLabel) o;

    if (!color.equals(that.color)) return false;
    //noinspection RedundantIfStatement
    if (!label.equals(that.label)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal labels hash alike.
    int result = color.hashCode();
    result = 31 * result + label.hashCode();
    return result;
  }

  @NotNull
  @Override
  public String toString() {
    return "ImageSetColorLabel{" +
        "color=" + color +
        ", label=" + label +
        '}';
  }

  @NotNull
  @Override
  public Builder getBuilder() {
    return new Builder(this);
  }

  /**
   * Field order on disk is color, then label; load must read them in that order, so changing one
   * side means changing the other.
   */
  private static final Serializer<ImageSetColorLabel> SERIALIZER = new Serializer<ImageSetColorLabel>() {
    @Override
    public ImageSetColorLabel load(@NotNull DataInput in) throws IOException {
      return new ImageSetColorLabel(
          ColorSerializer.COLOR_SERIALIZER.load(in),
          LocalizedText.localizedTextSerializer().load(in)
      );
    }

    @Override
    public void store(ImageSetColorLabel value, @NotNull DataOutput out) throws IOException {
      ColorSerializer.COLOR_SERIALIZER.store(value.color, out);
      LocalizedText.localizedTextSerializer().store(value.label, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
      // The label's length varies, so the record length cannot be fixed.
      throw new UnsupportedOperationException("dataLength of ImageSetColorLabel cannot be predicted");
    }
  };

  @XmlType(name = "imageSetColorLabel")
  public static class Builder implements Factory<ImageSetColorLabel> {

    public Builder() {
    }

    /**
     * Copies both references from the source, so getProduct builds an equal label until a setter
     * changes a field.
     */
    public Builder(@NotNull final ImageSetColorLabel src) {
      color = src.color;
      label = src.label;
    }

    /**
     * Defaults used when a builder is filled from XML or left unset: Color.CLEAR and an empty
     * localized text.
     */
    @NotNull
    public Color color = Color.CLEAR;
    @NotNull
    public LocalizedText label = LocalizedText.localizedText();

    public Builder setColor(@NotNull final Color color) {
      this.color = color;
      return this;
    }

    public Builder setLabel(@NotNull final LocalizedText label) {
      this.label = label;
      return this;
    }

    @NotNull
    @Override
    public ImageSetColorLabel getProduct() {
      // Passes through the constructor, so the RGB assertion applies to the builder's color too.
      return new ImageSetColorLabel(color, label);
    }
  }

  /**
   * Lets XML binding map a Builder to an ImageSetColorLabel and back.
   */
  public static class Adapter extends BuildableXmlAdapter<Builder, ImageSetColorLabel> {
    public Adapter() {
      super(Builder.class, ImageSetColorLabel.class);
    }
  }
}
