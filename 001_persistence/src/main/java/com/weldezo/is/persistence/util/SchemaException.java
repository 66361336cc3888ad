package com.weldezo.is.persistence.util;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.Nullable;

/**
 * A schema that does not define what a name refers to.
 */
public class SchemaException extends Exception {

  /**
   * The schema object at fault.
   */
  @Nullable
  public final QName name;

  public SchemaException(String message, @Nullable QName name, @Nullable Throwable cause) {
    super(message, cause);
    this.name = name;
  }
}
