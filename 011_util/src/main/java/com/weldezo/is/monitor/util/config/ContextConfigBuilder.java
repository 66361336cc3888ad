/*
 * Mutable builder for ContextConfig, reachable only through contextConfigBuilder() because the
 * constructor is private. List settings default to empty lists from CollectionUtil, and single
 * settings default to Option.none(). Per-key settings are maps from a key string to nested
 * AlertConfigBuilder, SelectorKeyConfigBuilder or CustomDataPointConfigBuilder instances. These
 * nested builders stay unbuilt here. getProduct passes this builder, nested builders included, to
 * the ContextConfig constructor.
 */
package com.weldezo.is.monitor.util.config;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ContextConfigBuilder implements Factory<ContextConfig> {
  @NotNull
  //todo what kind of construction can it be use for process key or selector key? What kind of key can they be used for?
  public List<String> processDescriptionList = CollectionUtil.list();

  /**
   * Holds boxed Integers, because processSearchList(int...) converts the primitive varargs through
   * CollectionUtil.listOfInt.
   */
  @NotNull
  public List<Integer> processSearchList = CollectionUtil.list();

  @NotNull
  public List<String> selectorKeyList = CollectionUtil.list();

  @NotNull
  public List<String> customDataPointList = CollectionUtil.list();

  /**
   * errorKey and customResponseTimeKey each hold at most one key name. customErrorKeys below can
   * hold several.
   */
  @NotNull
  public Option<String> errorKey = Option.none();

  @NotNull
  public Option<String> customResponseTimeKey = Option.none();

  @NotNull
  public List<String> customErrorKeys = CollectionUtil.list();

  @NotNull
  public List<String> alertContexts = CollectionUtil.list();

  @NotNull
  public List<String> criticalAlertKeys = CollectionUtil.list();

  @NotNull
  public Option<Long> criticalAlertResetInterval = Option.none();

  /**
   * Values are builders, not built configs. Any conversion to products is left to ContextConfig.
   */
  @NotNull
  public Map<String, AlertConfigBuilder> alertConfig = CollectionUtil.map();

  @NotNull
  public Map<String, SelectorKeyConfigBuilder> selectorKeyConfig = CollectionUtil.map();

  @NotNull
  public Map<String, CustomDataPointConfigBuilder> customDataPointConfig = CollectionUtil.map();

  @NotNull
  public static ContextConfigBuilder contextConfigBuilder() {
    return new ContextConfigBuilder();
  }

  @NotNull
  public ContextConfig getProduct() {
    return new ContextConfig(this);
  }

  @NotNull
  public ContextConfigBuilder alertContexts(@NotNull String ... alertContexts) {
    // Each varargs setter replaces the previous list instead of appending to it. Calling one with
    // no arguments sets its list to CollectionUtil.listOf of an empty array.
    this.alertContexts = CollectionUtil.listOf(alertContexts);
    return this;
  }

  @NotNull
  public ContextConfigBuilder criticalAlertKeys(@NotNull String ... criticalAlertKeys) {
    this.criticalAlertKeys = CollectionUtil.listOf(criticalAlertKeys);
    return this;
  }

  @NotNull
  public ContextConfigBuilder criticalAlertResetInterval(long criticalAlertResetInterval) {
    // The value is stored as given, with no range check, so zero or a negative number is accepted.
    this.criticalAlertResetInterval = Option.some(criticalAlertResetInterval);
    return this;
  }

  @NotNull
  public ContextConfigBuilder customErrorKeys(@NotNull String ... customErrorKeys) {
    this.customErrorKeys = CollectionUtil.listOf(customErrorKeys);
    return this;
  }

  @NotNull
  public ContextConfigBuilder customResponseTimeKey(@NotNull String customResponseTimeKey) {
    this.customResponseTimeKey = Option.some(customResponseTimeKey);
    return this;
  }

  @NotNull
  public ContextConfigBuilder errorKey(@NotNull String errorKey) {
    this.errorKey = Option.some(errorKey);
    return this;
  }

  @NotNull
  public ContextConfigBuilder processDescriptionList(@NotNull String ... processDescriptionList) {
    this.processDescriptionList = CollectionUtil.listOf(processDescriptionList);
    return this;
  }

  @NotNull
  public ContextConfigBuilder processSearchList(@NotNull int ... processSearchList) {
    // Unlike the String setters, this takes primitives and needs listOfInt to build the
    // List<Integer>.
    this.processSearchList = CollectionUtil.listOfInt(processSearchList);
    return this;
  }

  @NotNull
  public ContextConfigBuilder selectorKeyList(@NotNull String ... selectorKeyList) {
    this.selectorKeyList = CollectionUtil.listOf(selectorKeyList);
    return this;
  }

  @NotNull
  public ContextConfigBuilder customDataPointList(@NotNull String ... customDataPointList) {
    this.customDataPointList = CollectionUtil.listOf(customDataPointList);
    return this;
  }

  public ContextConfigBuilder alertConfig(@NotNull Map<String, AlertConfigBuilder> alertConfig) {
    this.alertConfig = CollectionUtil.map(alertConfig);
    return this;
  }

  public ContextConfigBuilder selectorKeyConfig(@NotNull Map<String, SelectorKeyConfigBuilder> selectorKeyConfig) {
    this.selectorKeyConfig = CollectionUtil.map(selectorKeyConfig);
    return this;
  }

  public ContextConfigBuilder customDataPointConfig(@NotNull Map<String, CustomDataPointConfigBuilder> customDataPointConfig) {
    this.customDataPointConfig = CollectionUtil.map(customDataPointConfig);
    return this;
  }

  /**
   * Private so that instances come only from contextConfigBuilder().
   */
  private ContextConfigBuilder() {
  }
}
