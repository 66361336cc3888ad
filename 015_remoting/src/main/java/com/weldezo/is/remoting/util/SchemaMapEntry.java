package com.weldezo.is.remoting.util;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a map, as the "entry" elements of a schema map hold it: a key element, then a value element.
 */
public class SchemaMapEntry<K, V> {

  public K key;

  public V value;

  @NotNull
  public static <K, V> SchemaMapEntry<K, V> schemaMapEntry(K key, V value) {
    SchemaMapEntry<K, V> result = new SchemaMapEntry<K, V>();
    result.key = key;
    result.value = value;
    return result;
  }
}
