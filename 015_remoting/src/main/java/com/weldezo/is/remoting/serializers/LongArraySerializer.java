/*
 * Writes a long array as its length through the length serializer, followed by each item through
 * the component serializer. Load reads the length first to size the array it then fills.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A repeated long element: the count, then each item.
 */
public class LongArraySerializer implements Serializer<long[]> {

  @NotNull
  private final Serializer<Long> componentSerializer;
  @NotNull
  private final Serializer<Integer> lengthSerializer;

  public LongArraySerializer(@NotNull Serializer<Long> componentSerializer, @NotNull Serializer<Integer> lengthSerializer) {
    this.componentSerializer = componentSerializer;
    this.lengthSerializer = lengthSerializer;
  }

  @NotNull
  public long[] load(@NotNull DataInput in) throws IOException {
    // A negative loaded length makes the array creation throw NegativeArraySizeException.
    long[] result = new long[lengthSerializer.load(in)];
    for (int i = 0; i < result.length; i++) {
      result[i] = componentSerializer.load(in);
    }
    return result;
  }

  public void store(@NotNull long[] value, @NotNull DataOutput out) throws IOException {
    // For example, the array 5, 6 goes out as 2, then 5, then 6; an empty array writes only the
    // count 0.
    lengthSerializer.store(value.length, out);
    for (long item : value) {
      componentSerializer.store(item, out);
    }
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized array varies");
  }
}
