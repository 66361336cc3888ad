package com.weldezo.is.ir.provider.defs;

import com.weldezo.is.provider.catalog.ObjectRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The vignette an image rendering request renders: its catalog record and the path the image
 * server opens it by, null when the request names none.
 */
public class Vignette {
  @NotNull
  private final ObjectRecord record;
  @Nullable
  private final String path;

  public Vignette(@NotNull ObjectRecord record, @Nullable String path) {
    this.record = record;
    this.path = path;
  }

  @NotNull
  public ObjectRecord getRecord() {
    return record;
  }

  @Nullable
  public String getPath() {
    return path;
  }
}
