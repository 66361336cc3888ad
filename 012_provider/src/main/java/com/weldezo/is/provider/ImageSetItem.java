/*
 * Holds one immutable image set entry, made by three factories that each set exactly one of asset,
 * label or color label next to the separator. generateString renders the entry's text for a
 * locale, a binary Serializer stores and loads it with a kind byte, and the Adapter swaps it for a
 * mutable Builder for XML binding, where the separator travels as a one-character string. Equality
 * and hash cover the separator and all three value fields.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One item of an image set with the separator before it: an asset, a label or a color label
 * (exactly one of the three is set).
 */
@XmlJavaTypeAdapter(type = ImageSetItem.Builder.class, value = ImageSetItem.Adapter.class)
public class ImageSetItem implements Serializable {
  /**
   * generateString does not write this character; the caller places it before the item's text.
   */
  public final char separator;
  @Nullable
  public final String asset;
  @Nullable
  public final LocalizedText label;
  @Nullable
  public final ImageSetColorLabel colorLabel;

  @NotNull
  public static ImageSetItem imageSetAsset(char separator, @NotNull String asset) {
    return new ImageSetItem(separator, asset, null, null);
  }

  @NotNull
  public static ImageSetItem imageSetLabel(char separator, @NotNull LocalizedText label) {
    return new ImageSetItem(separator, null, label, null);
  }

  @NotNull
  public static ImageSetItem imageSetColorLabel(char separator, @NotNull Color color, @NotNull LocalizedText label) {
    return new ImageSetItem(separator, null, null, new ImageSetColorLabel(color, label));
  }

  @NotNull
  public static Serializer<ImageSetItem> imageSetItemSerializer() {
    return SERIALIZER;
  }

  private ImageSetItem(char separator, @Nullable String asset, @Nullable LocalizedText label,
                       @Nullable ImageSetColorLabel colorLabel) {
    this.separator = separator;
    this.asset = asset;
    this.label = label;
    this.colorLabel = colorLabel;
  }

  /**
   * Appends the item without its separator: the asset, the localized label, or the color in hex
   * followed by its localized label.
   */
  public void generateString(@NotNull StringBuilder sb, @NotNull LocaleMap localeMap, @NotNull String locale) {
    // The first non-null of asset, label and color label is written; an item with none of them,
    // which the Builder can produce, appends nothing.
    if (asset != null) {
      sb.append(asset);
    } else if (label != null) {
      sb.append(label.get(localeMap, locale));
    } else if (colorLabel != null) {
      sb.append(colorLabel.color.toHexStringNoAlpha());
      final String text = colorLabel.label.get(localeMap, locale);
      // An empty localized text adds neither space nor text, so the color's hex stands alone; a
      // label "Red" appends the hex, a space, then "Red".
      if (!text.isEmpty()) {
        sb.append(' ').append(text);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ImageSetItem that = (ImageSetItem) o;
    return separator == that.separator && ObjectUtil.nullSafeEquals(asset, that.asset) &&
        ObjectUtil.nullSafeEquals(label, that.label) && ObjectUtil.nullSafeEquals(colorLabel, that.colorLabel);
  }

  @Override
  public int hashCode() {
    // The char widens to its int code as the seed of the base-31 hash.
    int result = separator;
    result = 31 * result + (asset != null ? asset.hashCode() : 0);
    result = 31 * result + (label != null ? label.hashCode() : 0);
    return 31 * result + (colorLabel != null ? colorLabel.hashCode() : 0);
  }

  @Override
  public String toString() {
    // The separator comes first: ',' with asset "a" gives ",a"; labels and color labels go through
    // String.valueOf.
    return separator + (asset != null ? asset : label != null ? String.valueOf(label) : String.valueOf(colorLabel));
  }

  @XmlType(name = "imageSetItem")
  public static class Builder implements Factory<ImageSetItem> {
    /**
     * Kept out of field binding; the getter and setter pair below carries it as a string, and ','
     * stays when none is given.
     */
    @XmlTransient
    public char separator = ',';
    @Nullable
    public String asset;
    @Nullable
    public LocalizedText label;
    @Nullable
    public ImageSetColorLabel colorLabel;

    public Builder() {
    }

    public Builder(@NotNull ImageSetItem src) {
      separator = src.separator;
      asset = src.asset;
      label = src.label;
      colorLabel = src.colorLabel;
    }

    /**
     * The separator on the wire: a string of the one character.
     */
    @NotNull
    public String getSeparator() {
      return String.valueOf(separator);
    }

    public void setSeparator(@NotNull String separator) {
      // Only the first character is kept, so "ab" gives 'a'; an empty string throws
      // StringIndexOutOfBoundsException.
      this.separator = separator.charAt(0);
    }

    @NotNull
    @Override
    public ImageSetItem getProduct() {
      // The Builder does not check that exactly one value is set; all three pass through as they
      // are.
      return new ImageSetItem(separator, asset, label, colorLabel);
    }
  }

  /**
   * The separator, then a kind byte (0 asset, 1 label, 2 color label) and the value.
   */
  private static final Serializer<ImageSetItem> SERIALIZER = new Serializer<ImageSetItem>() {
    @Override
    public ImageSetItem load(@NotNull DataInput in) throws IOException {
      // Loading mirrors store: the separator char first, then the kind byte, then the value in
      // that kind's own form.
      final char separator = in.readChar();
      switch (in.readByte()) {
        case 0:
          return imageSetAsset(separator, Serializers.STRING_SERIALIZER.load(in));
        case 1:
          return imageSetLabel(separator, LocalizedText.localizedTextSerializer().load(in));
        case 2:
          // The color label's serializer loads the whole pair, so the constructor takes it
          // directly instead of the factory, which would need color and label apart.
          return new ImageSetItem(separator, null, null, ImageSetColorLabel.colorLabelSerializer().load(in));
        default:
          // Any kind byte other than 0, 1 or 2 ends the load with an IOException.
          throw new IOException("Invalid image set item kind");
      }
    }

    @Override
    public void store(@NotNull ImageSetItem value, @NotNull DataOutput out) throws IOException {
      out.writeChar(value.separator);
      if (value.asset != null) {
        out.writeByte(0);
        Serializers.STRING_SERIALIZER.store(value.asset, out);
      } else if (value.label != null) {
        out.writeByte(1);
        LocalizedText.localizedTextSerializer().store(value.label, out);
      } else {
        out.writeByte(2);
        ImageSetColorLabel.colorLabelSerializer().store(value.colorLabel, out);
      }
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
      // Item size depends on its strings and labels, so no fixed length can be given.
      throw new UnsupportedOperationException("dataLength of ImageSetItem cannot be predicted");
    }
  };

  public static class Adapter extends NullSafeXmlAdapter<Builder, ImageSetItem> {
    public Adapter() {
      super(Builder.class, ImageSetItem.class);
    }

    @Override
    @NotNull
    protected Builder doMarshal(@NotNull ImageSetItem v) {
      // Marshalling copies all four fields, separator included, into a new Builder.
      return new Builder(v);
    }

    @Override
    @NotNull
    protected ImageSetItem doUnmarshal(@NotNull Builder v) {
      return v.getProduct();
    }
  }
}
