/*
 * Writes an object array as its length through the length serializer, followed by each item
 * through the component serializer, and reads it back into a new array of the given component
 * class. Holding that class lets load return an array whose runtime type is T[] rather than
 * Object[], so a caller's cast of the result does not fail.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A repeated element: the count, then each item.
 */
public class SchemaArraySerializer<T> implements Serializer<T[]> {

  @NotNull
  private final Class<T> componentClass;
  @NotNull
  private final Serializer<Integer> lengthSerializer;
  @NotNull
  private final Serializer<T> componentSerializer;

  @NotNull
  public static <T> Serializer<T[]> schemaArraySerializer(@NotNull Class<T> componentClass,
                                                          @NotNull Serializer<Integer> lengthSerializer,
                                                          @NotNull Serializer<T> componentSerializer) {
    return new SchemaArraySerializer<T>(componentClass, lengthSerializer, componentSerializer);
  }

  private SchemaArraySerializer(@NotNull Class<T> componentClass, @NotNull Serializer<Integer> lengthSerializer,
                                @NotNull Serializer<T> componentSerializer) {
    this.componentClass = componentClass;
    this.lengthSerializer = lengthSerializer;
    this.componentSerializer = componentSerializer;
  }

  @NotNull
  public T[] load(@NotNull DataInput in) throws IOException {
    // The count is read before anything else; a count of zero gives an empty array and reads no
    // items.
    T[] result = ClassUtil.newArray(componentClass, lengthSerializer.load(in));
    for (int i = 0; i < result.length; i++) {
      result[i] = componentSerializer.load(in);
    }
    return result;
  }

  public void store(@NotNull T[] value, @NotNull DataOutput out) throws IOException {
    lengthSerializer.store(value.length, out);
    for (T item : value) {
      // Each item goes to the component serializer as it is, a null item included.
      componentSerializer.store(item, out);
    }
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized array varies");
  }
}
