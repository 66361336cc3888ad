/*
 * Holds a rule's attribute values in an immutable map keyed by RuleAttributeEnum, filled through
 * the nested Builder. Builder.put ties each value's type to its key's type parameter, and that
 * pairing is what makes the unchecked cast in get hold. getProduct copies the builder's entries
 * into a fresh map, so a product never changes after it is made. Entries keep insertion order.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.util.Factory;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The attribute values of a rule, each of the type its key declares.
 */
public class RuleAttributeValueMap implements Serializable {

  /**
   * Returned by ruleAttributeValueMap() to every caller; it can be shared because the constructor
   * wraps it read-only and no other code holds the backing map.
   */
  private static final RuleAttributeValueMap EMPTY = new RuleAttributeValueMap(new LinkedHashMap<RuleAttributeEnum<?>, Object>());

  @NotNull
  private final Map<RuleAttributeEnum<?>, Object> values;

  @NotNull
  public static RuleAttributeValueMap ruleAttributeValueMap() {
    return EMPTY;
  }

  @NotNull
  public static Builder ruleAttributeValueMapBuilder() {
    return new Builder();
  }

  /**
   * A builder holding the values of src.
   */
  @NotNull
  public static Builder ruleAttributeValueMapBuilder(@NotNull RuleAttributeValueMap src) {
    Builder result = new Builder();
    // Copies the entries, so puts on the new builder never touch src.
    result.values.putAll(src.values);
    return result;
  }

  private RuleAttributeValueMap(@NotNull Map<RuleAttributeEnum<?>, Object> values) {
    // Wraps rather than copies, so each caller passes a map that no one else keeps: getProduct
    // passes a fresh copy and EMPTY passes a new map.
    this.values = Collections.unmodifiableMap(values);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(@NotNull RuleAttributeEnum<T> key) {
    // Returns null both for an absent key and for a key stored with a null value; containsKey
    // tells the two apart.
    return (T) values.get(key);
  }

  public boolean containsKey(@NotNull RuleAttributeEnum<?> key) {
    return values.containsKey(key);
  }

  @NotNull
  public Set<Map.Entry<RuleAttributeEnum<?>, Object>> entrySet() {
    return values.entrySet();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    // Compares entries only; Map equality ignores iteration order, so two maps built in a
    // different order are equal.
    return obj instanceof RuleAttributeValueMap && values.equals(((RuleAttributeValueMap)obj).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return values.toString();
  }

  public static class Builder implements Factory<RuleAttributeValueMap> {
    private final Map<RuleAttributeEnum<?>, Object> values = new LinkedHashMap<RuleAttributeEnum<?>, Object>();

    public <T> void put(@NotNull RuleAttributeEnum<T> key, T value) {
      values.put(key, value);
    }

    @NotNull
    @Override
    public RuleAttributeValueMap getProduct() {
      // Copying keeps the product apart from later puts, so one builder can be reused to make
      // several independent maps.
      return new RuleAttributeValueMap(new LinkedHashMap<RuleAttributeEnum<?>, Object>(values));
    }
  }
}
