/*
 * An ordered, immutable list of image set items, each with its own separator character.
 * generateString joins the items, writing each item's separator before it except for the first.
 * The Builder edits the list, and getProduct makes a new ImageSet from it. The binary serializer
 * stores just the item list, and XML binding goes through the Builder via Adapter.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.provider.ImageSetItem.imageSetAsset;
import static com.weldezo.is.provider.ImageSetItem.imageSetColorLabel;
import static com.weldezo.is.provider.ImageSetItem.imageSetItemSerializer;
import static com.weldezo.is.provider.ImageSetItem.imageSetLabel;
import static com.weldezo.is.util.collections.CollectionUtil.copy;
import static com.weldezo.is.util.collections.CollectionUtil.list;
import static com.weldezo.is.util.collections.CollectionUtil.unmodifiableCopy;
import static com.weldezo.is.util.serializers.ListSerializer.listSerializer;

/**
 * XML binding reads and writes a Builder, and the adapter converts between it and ImageSet.
 */
@XmlJavaTypeAdapter(type = ImageSet.Builder.class, value = ImageSet.Adapter.class)
public class ImageSet implements Buildable<ImageSet, ImageSet.Builder>, Serializable {
  @NotNull
  public final List<ImageSetItem> items;

  public static Serializer<ImageSet> imageSetSerializer() {
    return SERIALIZER;
  }

  public static ImageSet imageSet() {
    return EMPTY_IMAGE_SET;
  }

  /**
   * The first item's separator is never written by generateString, and the assertion, checked only
   * when assertions are enabled, requires it to be ','. An empty list is allowed.
   */
  public ImageSet(@NotNull final List<ImageSetItem> items) {
    assert items.isEmpty() || items.get(0).separator == ',' :
        "First imageSet item must have comma separator (actual: '" + items.get(0).separator + "')";
    this.items = unmodifiableCopy(items);
  }

  public String generateString() {
    // Uses the empty locale map and an empty locale name.
    return generateString(LocaleMap.EMPTY_LOCALE_MAP, "");
  }

  public String generateString(@NotNull final LocaleMap localeMap, @NotNull final String locale) {
    final StringBuilder sb = new StringBuilder(100);

    boolean firstElement = true;

    // With items A(',') and B(';'), the output is A's text, then ';', then B's text; A's comma is
    // skipped.
    for (final ImageSetItem item : items) {
      if (!firstElement) {
        sb.append(item.separator);
      }
      item.generateString(sb, localeMap, locale);
      firstElement = false;
    }
    return sb.toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageSet imageSet = (ImageSet) o;
    // Equality and hash depend only on the item list, so order and separators both count.
    return items.equals(imageSet.items);
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }

  @NotNull
  @Override
  public String toString() {
    return "ImageSet{" +
        "items=" + items +
        '}';
  }

  public int size() {
    return items.size();
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  /**
   * Shared empty set returned by imageSet(); an empty list passes the constructor's assertion.
   */
  private static final ImageSet EMPTY_IMAGE_SET = new ImageSet(new ArrayList<>());

  @NotNull
  @Override
  public Builder getBuilder() {
    return new Builder(this);
  }

  /**
   * Item list serializer used by SERIALIZER; it must be initialized before any load or store runs.
   */
  private static final Serializer<List<ImageSetItem>> ITEMLIST_SERIALIZER =
      listSerializer(imageSetItemSerializer(), 1000000);

  private static final Serializer<ImageSet> SERIALIZER = new Serializer<ImageSet>() {
    @Override
    public ImageSet load(@NotNull final DataInput in) throws IOException {
      // The loaded list goes through the constructor, so a first item without a comma separator
      // fails the assertion when assertions are enabled.
      return new ImageSet(ITEMLIST_SERIALIZER.load(in));
    }

    @Override
    public void store(final ImageSet value, @NotNull final DataOutput out) throws IOException {
      ITEMLIST_SERIALIZER.store(value.items, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
      // Item count and item contents vary, so no fixed length exists.
      throw new UnsupportedOperationException("dataLength of ImageSet cannot be predicted");
    }
  };

  @XmlType(name = "imageSet")
  public static class Builder implements Factory<ImageSet> {
    public Builder() {
    }

    /**
     * Starts from the source's items so the set can be edited and rebuilt.
     */
    public Builder(@NotNull final ImageSet src) {
      this.items = copy(src.items);
    }

    /**
     * Public and mutable; getProduct builds from whatever this holds at the time of the call.
     */
    public List<ImageSetItem> items = list();

    /**
     * The first item added should use ',', or getProduct fails the constructor's assertion when
     * assertions are enabled.
     */
    public Builder addAsset(final char separator, @NotNull final String asset) {
      items.add(imageSetAsset(separator, asset));
      return this;
    }

    public Builder addLabel(final char separator, @NotNull final LocalizedText label) {
      items.add(imageSetLabel(separator, label));
      return this;
    }

    public Builder addColorLabel(final char separator, @NotNull final Color color, @NotNull final LocalizedText label) {
      items.add(imageSetColorLabel(separator, color, label));
      return this;
    }

    @NotNull
    @Override
    public ImageSet getProduct() {
      return new ImageSet(items);
    }
  }

  public static class Adapter extends BuildableXmlAdapter<Builder, ImageSet> {
    public Adapter() {
      super(Builder.class, ImageSet.class);
    }
  }
}
