/*
 * Stores a Map-valued bean property by turning each entry into a SchemaMapEntry and writing the
 * resulting array with the given serializer. Loading reads that array and puts each key and value
 * into a new map, which then replaces the property through the setter. Entries go out in the map's
 * own iteration order.
 */
package com.weldezo.is.remoting.handlers;

import com.weldezo.is.remoting.util.Getter;
import com.weldezo.is.remoting.util.SchemaMapEntry;
import com.weldezo.is.remoting.util.Setter;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A Map property written as the array of its entries.
 */
public class MapPropertySerializationHandler<T, K, V> implements SerializationHandler<T> {

  @NotNull
  private final Getter<T, Map<K, V>> getter;
  @NotNull
  private final Setter<T, Map<K, V>> setter;
  @NotNull
  private final Serializer<SchemaMapEntry<K, V>[]> serializer;

  @NotNull
  public static <T, K, V> SerializationHandler<T> mapPropertySerializationHandler(
      @NotNull Getter<T, Map<K, V>> getter,
      @NotNull Setter<T, Map<K, V>> setter,
      @NotNull Serializer<SchemaMapEntry<K, V>[]> serializer) {
    return new MapPropertySerializationHandler<T, K, V>(getter, setter, serializer);
  }

  private MapPropertySerializationHandler(@NotNull Getter<T, Map<K, V>> getter, @NotNull Setter<T, Map<K, V>> setter,
                                          @NotNull Serializer<SchemaMapEntry<K, V>[]> serializer) {
    this.getter = getter;
    this.setter = setter;
    this.serializer = serializer;
  }

  public void load(@NotNull T bean, @NotNull DataInput in) throws IOException {
    SchemaMapEntry<K, V>[] entries = serializer.load(in);
    Map<K, V> map = CollectionUtil.map(entries.length);
    for (SchemaMapEntry<K, V> entry : entries) {
      // If the array holds one key twice, the later entry's value wins, as Map.put replaces an
      // existing mapping.
      map.put(entry.key, entry.value);
    }
    setter.set(bean, map);
  }

  public void store(@NotNull T bean, @NotNull DataOutput out) throws IOException {
    // Entries go into a raw SchemaMapEntry array, because Java cannot create an array of a generic
    // type; it is sized to map.size() and i fills it in iteration order.
    Map<K, V> map = getter.get(bean);
    //noinspection unchecked
    SchemaMapEntry<K, V>[] entries = new SchemaMapEntry[map.size()];
    int i = 0;
    for (Map.Entry<K, V> entry : map.entrySet()) {
      entries[i++] = SchemaMapEntry.schemaMapEntry(entry.getKey(), entry.getValue());
    }
    serializer.store(entries, out);
  }
}
