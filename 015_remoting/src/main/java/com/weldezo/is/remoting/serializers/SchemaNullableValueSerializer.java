/*
 * Writes a value that may be null as a presence flag through one serializer, followed by the value
 * through a second serializer only when it is non-null. Load reads the flag first and reads the
 * value only when the flag is true. Writer and reader must therefore use the same pair of
 * serializers in the same order.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An optional value: whether it is present, then the value if it is.
 */
public class SchemaNullableValueSerializer<T> implements Serializer<T> {

  @NotNull
  private final Serializer<Boolean> presenceSerializer;
  @NotNull
  private final Serializer<T> valueSerializer;

  @NotNull
  public static <T> Serializer<T> schemaNullableValueSerializer(@NotNull Serializer<Boolean> presenceSerializer,
                                                                @NotNull Serializer<T> valueSerializer) {
    return new SchemaNullableValueSerializer<T>(presenceSerializer, valueSerializer);
  }

  private SchemaNullableValueSerializer(@NotNull Serializer<Boolean> presenceSerializer,
                                        @NotNull Serializer<T> valueSerializer) {
    this.presenceSerializer = presenceSerializer;
    this.valueSerializer = valueSerializer;
  }

  public T load(@NotNull DataInput in) throws IOException {
    return presenceSerializer.load(in) ? valueSerializer.load(in) : null;
  }

  public void store(T value, @NotNull DataOutput out) throws IOException {
    presenceSerializer.store(value != null, out);
    if (value != null) {
      valueSerializer.store(value, out);
    }
  }

  /**
   * No single length fits, because a null takes only the flag while a present value takes the flag
   * plus the value.
   */
  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of an optional value varies");
  }
}
