package com.weldezo.is.remoting.handlers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes one property of a bean.
 */
public interface SerializationHandler<T> {

  void load(@NotNull T bean, @NotNull DataInput in) throws IOException;

  void store(@NotNull T bean, @NotNull DataOutput out) throws IOException;
}
