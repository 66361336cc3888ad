/*
 * Reads and writes one plain bean property by pairing a getter and setter with the serializer for
 * the property's type. Load passes what the serializer reads straight to the setter, and store
 * hands the getter's value straight to the serializer, with nothing converted in between.
 */
package com.weldezo.is.remoting.handlers;

import com.weldezo.is.remoting.util.Getter;
import com.weldezo.is.remoting.util.Setter;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PropertySerializationHandler<T, A> implements SerializationHandler<T> {

  @NotNull
  private final Getter<T, A> getter;
  @NotNull
  private final Setter<T, A> setter;
  @NotNull
  private final Serializer<A> serializer;

  @NotNull
  public static <T, A> SerializationHandler<T> propertySerializationHandler(@NotNull Getter<T, A> getter,
                                                                            @NotNull Setter<T, A> setter,
                                                                            @NotNull Serializer<A> serializer) {
    return new PropertySerializationHandler<T, A>(getter, setter, serializer);
  }

  private PropertySerializationHandler(@NotNull Getter<T, A> getter, @NotNull Setter<T, A> setter,
                                       @NotNull Serializer<A> serializer) {
    this.getter = getter;
    this.setter = setter;
    this.serializer = serializer;
  }

  public void load(@NotNull T bean, @NotNull DataInput in) throws IOException {
    // The setter runs only after the serializer has read the whole value, so a failed read leaves
    // the property unchanged.
    setter.set(bean, serializer.load(in));
  }

  public void store(@NotNull T bean, @NotNull DataOutput out) throws IOException {
    serializer.store(getter.get(bean), out);
  }
}
