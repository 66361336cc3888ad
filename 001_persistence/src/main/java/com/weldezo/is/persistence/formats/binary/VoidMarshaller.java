/*
 * Binary marshaller for Void that moves no bytes in either direction; one shared instance, built
 * through the private constructor, is handed out by the static accessor.
 */
package com.weldezo.is.persistence.formats.binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class VoidMarshaller extends MarshallerStub<Void> {

  @NotNull
  private static final Marshaller<Void> INSTANCE = new VoidMarshaller();

  @NotNull
  static Marshaller<Void> voidMarshaller() {
    return INSTANCE;
  }

  @Override
  @Nullable
  public Void load(@NotNull DataInput in) throws IOException {
    // Consumes nothing from the input, so the stream stays where the caller left it.
    return null;
  }

  @Override
  public void store(@Nullable Void value, @NotNull DataOutput out) throws IOException {
    assert value == null;
  }

  private VoidMarshaller() {
    super(Void.class);
  }

}
