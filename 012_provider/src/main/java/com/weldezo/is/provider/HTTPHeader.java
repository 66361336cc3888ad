package com.weldezo.is.provider;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A custom response header a rule set adds: SET replaces a header's value, ADD appends another.
 */
public class HTTPHeader implements Serializable {
  public enum ModPolicy {
    SET,
    ADD
  }

  @NotNull
  public final String name;
  @NotNull
  public final String value;
  @NotNull
  public final ModPolicy modPolicy;

  public HTTPHeader(@NotNull String name, @NotNull String value, @NotNull ModPolicy modPolicy) {
    this.name = name;
    this.value = value;
    this.modPolicy = modPolicy;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public String getValue() {
    return value;
  }

  @NotNull
  public ModPolicy getModPolicy() {
    return modPolicy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HTTPHeader that = (HTTPHeader) o;
    return name.equals(that.name) && value.equals(that.value) && modPolicy == that.modPolicy;
  }

  @Override
  public int hashCode() {
    return 31 * (31 * name.hashCode() + value.hashCode()) + modPolicy.hashCode();
  }

  @Override
  public String toString() {
    return name + ": " + value + " (" + modPolicy + ")";
  }
}
