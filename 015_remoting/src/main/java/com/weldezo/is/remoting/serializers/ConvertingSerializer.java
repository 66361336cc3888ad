/*
 * Writes a value through an XmlAdapter: store marshals it to the adapter's value type and writes
 * that with the inner serializer, and load reads the value type and unmarshals it back.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * A value written as the value type its XmlAdapter marshals it to.
 */
public class ConvertingSerializer<T, P> implements Serializer<T> {

  @NotNull
  private final Serializer<P> serializer;

  @NotNull
  private final XmlAdapter<P, T> adapter;

  @NotNull
  public static <T, P> Serializer<T> convertingSerializer(@NotNull Serializer<P> serializer,
                                                          @NotNull XmlAdapter<P, T> adapter) {
    return new ConvertingSerializer<T, P>(serializer, adapter);
  }

  private ConvertingSerializer(@NotNull Serializer<P> serializer, @NotNull XmlAdapter<P, T> adapter) {
    this.serializer = serializer;
    this.adapter = adapter;
  }

  public T load(@NotNull DataInput in) throws IOException {
    try {
      return adapter.unmarshal(serializer.load(in));
    } catch (IOException e) {
      // IOExceptions pass through unchanged, whether from the read or from the adapter; any other
      // exception from unmarshal is wrapped in one.
      throw e;
    } catch (Exception e) {
      throw new IOException(adapter + " failed to unmarshal", e);
    }
  }

  public void store(T value, @NotNull DataOutput out) throws IOException {
    P converted;
    try {
      converted = adapter.marshal(value);
    } catch (Exception e) {
      throw new IOException(adapter + " failed to marshal " + value, e);
    }
    // Outside the try, so a write failure is not reported as a marshal failure.
    serializer.store(converted, out);
  }

  public int dataLength() throws UnsupportedOperationException {
    // The bytes written are the value type's, so its length is the one that applies.
    return serializer.dataLength();
  }
}
