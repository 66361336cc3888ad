/*
 * JSON persister for Void that reads and writes nothing: load returns null without pulling a
 * token, and store emits no text, only asserting under enabled assertions that the value is null.
 */
package com.weldezo.is.persistence.formats.json;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class VoidPersister extends JsonPersister<Void> {

  @NotNull
  private static final VoidPersister INSTANCE = new VoidPersister();

  static JsonPersister<Void> voidPersister() {
    return INSTANCE;
  }

  @Override
  @Nullable
  public Void load(@NotNull JsonTokenizer in) throws IOException {
    return null;
  }

  @Override
  public void store(@Nullable Void value, @NotNull Writer out) throws IOException {
    assert value == null : value;
  }

  private VoidPersister() {
    super(Void.class);
  }

}
