package com.weldezo.is.persistence.formats.binary;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the marshallers: the type they handle.
 */
public abstract class MarshallerStub<T> implements Marshaller<T> {

  @NotNull
  protected final Class<T> type;

  protected MarshallerStub(@NotNull Class<T> type) {
    this.type = type;
  }
}
