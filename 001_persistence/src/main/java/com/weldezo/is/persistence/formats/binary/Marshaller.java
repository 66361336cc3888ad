/*
 * Contract for reading and writing a value of T in binary form through DataInput and DataOutput,
 * with null allowed both ways.
 */
package com.weldezo.is.persistence.formats.binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binary form of values of T.
 */
public interface Marshaller<T> {

  @Nullable
  T load(@NotNull DataInput in) throws IOException;

  void store(@Nullable T value, @NotNull DataOutput out) throws IOException;
}
