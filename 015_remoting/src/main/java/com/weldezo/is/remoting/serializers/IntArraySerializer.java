/*
 * Writes an int array as its length through the length serializer, followed by each item through
 * the component serializer. Load reads the length first to size the array it then fills.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A repeated int element: the count, then each item.
 */
public class IntArraySerializer implements Serializer<int[]> {

  @NotNull
  private final Serializer<Integer> componentSerializer;
  @NotNull
  private final Serializer<Integer> lengthSerializer;

  public IntArraySerializer(@NotNull Serializer<Integer> componentSerializer, @NotNull Serializer<Integer> lengthSerializer) {
    this.componentSerializer = componentSerializer;
    this.lengthSerializer = lengthSerializer;
  }

  @NotNull
  public int[] load(@NotNull DataInput in) throws IOException {
    // A negative loaded length makes the array creation throw NegativeArraySizeException.
    int[] result = new int[lengthSerializer.load(in)];
    for (int i = 0; i < result.length; i++) {
      result[i] = componentSerializer.load(in);
    }
    return result;
  }

  public void store(@NotNull int[] value, @NotNull DataOutput out) throws IOException {
    // For example, the array 7, 9 goes out as 2, then 7, then 9; an empty array writes only the
    // count 0.
    lengthSerializer.store(value.length, out);
    for (int item : value) {
      componentSerializer.store(item, out);
    }
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized array varies");
  }
}
