/*
 * Holds an immutable header name, value and modification policy, and maps it to and from a mutable
 * Builder with public fields for XML binding. The Adapter copies the three fields into a fresh
 * Builder when marshalling and calls getProduct when unmarshalling. Equality and hash cover all
 * three fields.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * A custom response header a rule set adds: SET replaces a header's value, ADD appends another.
 */
@XmlJavaTypeAdapter(type = HTTPHeader.Builder.class, value = HTTPHeader.Adapter.class)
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
    // Expands to 31*31*name + 31*value + policy, the usual base-31 combination over the three
    // fields.
    return 31 * (31 * name.hashCode() + value.hashCode()) + modPolicy.hashCode();
  }

  @Override
  public String toString() {
    // Name "X-A", value "1" and SET give "X-A: 1 (SET)".
    return name + ": " + value + " (" + modPolicy + ")";
  }

  /**
   * The wire form of a header.
   */
  @XmlType(name = "httpHeader")
  public static class Builder implements Factory<HTTPHeader> {
    /**
     * Fields missing from the XML keep these defaults, so the product always has a non-null name,
     * value and policy, with SET as the policy.
     */
    @NotNull
    public String name = "";
    @NotNull
    public String value = "";
    @NotNull
    public ModPolicy modPolicy = ModPolicy.SET;

    @NotNull
    @Override
    public HTTPHeader getProduct() {
      return new HTTPHeader(name, value, modPolicy);
    }
  }

  public static class Adapter extends NullSafeXmlAdapter<Builder, HTTPHeader> {
    public Adapter() {
      super(Builder.class, HTTPHeader.class);
    }

    @Override
    @NotNull
    protected Builder doMarshal(@NotNull HTTPHeader v) {
      // A fresh builder per call, so no marshalled headers share one.
      final Builder result = new Builder();
      result.name = v.name;
      result.value = v.value;
      result.modPolicy = v.modPolicy;
      return result;
    }

    @Override
    @NotNull
    protected HTTPHeader doUnmarshal(@NotNull Builder v) {
      return v.getProduct();
    }
  }
}
