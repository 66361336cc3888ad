package com.weldezo.is.remoting;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A schema that cannot be mapped. Each level that rethrows it prepends its own name, so the message ends with the
 * path of types that led to the failure.
 */
public class SchemaException extends Exception {

  /**
   * The schema object at fault.
   */
  @Nullable
  public final QName name;

  @NotNull
  private String path = "";

  public SchemaException(String message, @Nullable QName name, @Nullable Throwable cause) {
    super(message, cause);
    this.name = name;
  }

  @NotNull
  public SchemaException prependPath(@Nullable QName name) {
    return prependPath(String.valueOf(name));
  }

  @NotNull
  public SchemaException prependPath(@NotNull String name) {
    path = '/' + name + path;
    return this;
  }

  @Override
  public String getMessage() {
    return super.getMessage() + ": " + name + " at " + path;
  }
}
