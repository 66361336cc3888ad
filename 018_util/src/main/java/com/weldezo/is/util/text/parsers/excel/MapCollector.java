package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collects key/value pairs into a map in the order added; a later pair replaces an earlier one
 * with the same key.
 */
public class MapCollector<K, V> implements CollectionBuilder<KeyValuePair<K, V>, Map<K, V>, ParsingException> {

  @NotNull
  private final Map<K, V> map = new LinkedHashMap<K, V>();

  @NotNull
  public static <K, V> MapCollector<K, V> create() {
    return new MapCollector<K, V>();
  }

  @Override
  public void add(@NotNull KeyValuePair<K, V> element) {
    map.put(element.getKey(), element.getValue());
  }

  @Override
  public void complete() {
  }

  @Override
  @NotNull
  public Map<K, V> getProduct() {
    return map;
  }
}
