/*
 * Lets a type's serializer be referenced before it exists. The proxy is created for a type name
 * and handed to whatever refers to that type, and init later gives it the real serializer. Load,
 * store and dataLength all forward to that serializer, and each throws IllegalStateException
 * naming the type until init has run.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stands for the serializer of a type that is still being built, so that a type can refer to itself; init gives
 * it the finished one.
 */
public class SerializerProxy<T> implements Serializer<T> {

  @NotNull
  private final QName name;

  @Nullable
  private Serializer<T> delegate;

  @NotNull
  public static <T> SerializerProxy<T> serializerProxy(@NotNull QName name) {
    return new SerializerProxy<T>(name);
  }

  private SerializerProxy(@NotNull QName name) {
    this.name = name;
  }

  /**
   * A later call replaces the earlier delegate; calls made before the first init fail rather than
   * read or write anything.
   */
  public void init(@NotNull Serializer<T> delegate) {
    this.delegate = delegate;
  }

  public T load(@NotNull DataInput in) throws IOException {
    return delegate().load(in);
  }

  public void store(T value, @NotNull DataOutput out) throws IOException {
    delegate().store(value, out);
  }

  public int dataLength() throws UnsupportedOperationException {
    return delegate().dataLength();
  }

  @NotNull
  private Serializer<T> delegate() {
    if (delegate == null) {
      throw new IllegalStateException("The serializer of " + name + " is not built");
    }
    return delegate;
  }

  @NotNull
  @Override
  public String toString() {
    return "proxy of " + name;
  }
}
