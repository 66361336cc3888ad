/*
 * Defines a closed, typed set of rule attribute keys in the typesafe-enum style: each constant is
 * built by ruleAttributeEnum, which registers it in VALUES under its upper-case name in
 * declaration order. The type parameter records the Java type of the attribute's value, and
 * RuleAttributeValueMap.get uses it to return that type. HELPER hands the registry to
 * EnumConverter, which is how the rule attribute parser learns the names it accepts. readResolve
 * maps a deserialized instance back to the registered constant of the same name, so == keeps
 * working across serialization.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.RuleSetRequestType;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.text.converters.EnumConverter;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The attributes a rule may carry, each typed by its value. The names are matched ignoring case,
 * e.g. OnMatch="break".
 */
public final class RuleAttributeEnum<T> implements Serializable {

  /**
   * Must be declared above the constants, because static initializers run in textual order and
   * each constant's initializer puts into this map; declared below them, it would still be null
   * then. LinkedHashMap keeps declaration order, so values() runs from NAME to ALLOWDIRECTACCESS.
   * A second constant with the same name would replace the first entry.
   */
  private static final Map<String, RuleAttributeEnum<?>> VALUES = new LinkedHashMap<String, RuleAttributeEnum<?>>();

  /**
   * T is inferred from the field's declared type through the generic factory; it exists only at
   * compile time, and every instance is of the same runtime class.
   */
  public static final RuleAttributeEnum<String> NAME = ruleAttributeEnum("NAME");
  public static final RuleAttributeEnum<OnMatchEnum> ONMATCH = ruleAttributeEnum("ONMATCH");
  public static final RuleAttributeEnum<ReplaceEnum> REPLACE = ruleAttributeEnum("REPLACE");
  public static final RuleAttributeEnum<RuleSetRequestType> REQUESTTYPE = ruleAttributeEnum("REQUESTTYPE");
  public static final RuleAttributeEnum<ForwardToEnum> FORWARDTO = ruleAttributeEnum("FORWARDTO");
  public static final RuleAttributeEnum<String> DIGIMARCID = ruleAttributeEnum("DIGIMARCID");
  public static final RuleAttributeEnum<String> DIGIMARCINFO = ruleAttributeEnum("DIGIMARCINFO");
  public static final RuleAttributeEnum<Boolean> EXTRACTDIGIMARCID = ruleAttributeEnum("EXTRACTDIGIMARCID");
  public static final RuleAttributeEnum<Boolean> EXTRACTDIGIMARCINFO = ruleAttributeEnum("EXTRACTDIGIMARCINFO");
  public static final RuleAttributeEnum<Size> DEFAULTPIX = ruleAttributeEnum("DEFAULTPIX");
  public static final RuleAttributeEnum<Boolean> DEFAULTPIXAPPLYNESTED = ruleAttributeEnum("DEFAULTPIXAPPLYNESTED");
  /**
   * The record types a request may reach by path; replaces the catalog's AllowDirectAccess.
   */
  public static final RuleAttributeEnum<Set<ObjectTypeEnum>> ALLOWDIRECTACCESS = ruleAttributeEnum("ALLOWDIRECTACCESS");

  private static final EnumConverter.Helper<RuleAttributeEnum<?>> HELPER = new EnumConverter.Helper<RuleAttributeEnum<?>>() {
    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public Class<RuleAttributeEnum<?>> valueClass() {
      // A class literal is the raw Class<RuleAttributeEnum>, so it is cast through Class<?> to get
      // the parameterized type the helper's signature asks for.
      return (Class<RuleAttributeEnum<?>>) (Class<?>) RuleAttributeEnum.class;
    }

    @NotNull
    @Override
    public Map<String, RuleAttributeEnum<?>> values() {
      // A read-only view, so callers of the helper cannot add or remove attribute names.
      return Collections.unmodifiableMap(VALUES);
    }
  };

  @NotNull
  private final String name;

  @NotNull
  public static EnumConverter.Helper<RuleAttributeEnum<?>> helper() {
    return HELPER;
  }

  @NotNull
  private static <T> RuleAttributeEnum<T> ruleAttributeEnum(@NotNull String name) {
    RuleAttributeEnum<T> result = new RuleAttributeEnum<T>(name);
    // Registration happens here and the constructor is private, so every instance ever created is
    // listed in VALUES.
    VALUES.put(name, result);
    return result;
  }

  private RuleAttributeEnum(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Keeps the constants unique, so they may be compared with ==.
   */
  private Object readResolve() {
    return VALUES.get(name);
  }
}
