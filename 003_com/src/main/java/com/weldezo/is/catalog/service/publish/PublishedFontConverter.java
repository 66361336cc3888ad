/*
 * Turns each entry of a catalog's font map into a PublishedFont stamped with the root id given at
 * creation, so one converter serves one catalog.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.OneWayConverter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A catalog's font (an entry of its font map) in its published form.
 */
public class PublishedFontConverter extends OneWayConverter<Map.Entry<FontId, FontSpec>, PublishedFont> {

  @NotNull
  private final String rootId;

  @NotNull
  public static PublishedFontConverter publishedFontConverter(@NotNull String rootId) {
    return new PublishedFontConverter(rootId);
  }

  private PublishedFontConverter(@NotNull String rootId) {
    // A class literal cannot carry type arguments, so Map.Entry.class is cast to the generic entry
    // type to serve as the source class.
    super(ClassUtil.<Map.Entry<FontId, FontSpec>>genericCast(Map.Entry.class, null), PublishedFont.class);
    this.rootId = rootId;
  }

  @NotNull
  @Override
  public PublishedFont convert(@NotNull Map.Entry<FontId, FontSpec> src) {
    return PublishedFont.publishedFont(rootId, src.getKey(), src.getValue());
  }
}
