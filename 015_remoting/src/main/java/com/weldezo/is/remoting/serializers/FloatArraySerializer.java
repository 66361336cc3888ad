/*
 * Writes a float array as its length through the length serializer, followed by each item through
 * the component serializer. Load reads the length first to size the array it then fills.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A repeated float element: the count, then each item.
 */
public class FloatArraySerializer implements Serializer<float[]> {

  @NotNull
  private final Serializer<Float> componentSerializer;
  @NotNull
  private final Serializer<Integer> lengthSerializer;

  public FloatArraySerializer(@NotNull Serializer<Float> componentSerializer, @NotNull Serializer<Integer> lengthSerializer) {
    this.componentSerializer = componentSerializer;
    this.lengthSerializer = lengthSerializer;
  }

  @NotNull
  public float[] load(@NotNull DataInput in) throws IOException {
    // A negative loaded length makes the array creation throw NegativeArraySizeException.
    float[] result = new float[lengthSerializer.load(in)];
    for (int i = 0; i < result.length; i++) {
      result[i] = componentSerializer.load(in);
    }
    return result;
  }

  public void store(@NotNull float[] value, @NotNull DataOutput out) throws IOException {
    // For example, the array 1.5, 2.0 goes out as 2, then 1.5, then 2.0; each item is boxed for
    // the component serializer.
    lengthSerializer.store(value.length, out);
    for (float item : value) {
      componentSerializer.store(item, out);
    }
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized array varies");
  }
}
