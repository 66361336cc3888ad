/*
 * Combines two ObjectBuilders so that one row of named values yields a KeyValuePair. The factory
 * asks both given factories for a builder on each getProduct call. set routes each value by
 * isValidKeyword, and complete finishes the key builder and then the value builder. getProduct
 * pairs the two products, so it is meant to be read after complete.
 */
package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.ObjectBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a key and a value from the same row: each named value goes to whichever of the two
 * builders knows the name (to both when both do).
 */
public class KeyValuePairBuilder<K, V> implements ObjectBuilder<KeyValuePair<K, V>> {

  @NotNull
  private final ObjectBuilder<K> keyBuilder;
  @NotNull
  private final ObjectBuilder<V> valueBuilder;

  @NotNull
  public static <K, V> Factory<ObjectBuilder<KeyValuePair<K, V>>> factory(@NotNull final Factory<? extends ObjectBuilder<K>> keyBuilderFactory,
                                                                          @NotNull final Factory<? extends ObjectBuilder<V>> valueBuilderFactory) {
    return new Factory<ObjectBuilder<KeyValuePair<K, V>>>() {
      @Override
      @NotNull
      public ObjectBuilder<KeyValuePair<K, V>> getProduct() {
        return new KeyValuePairBuilder<K, V>(keyBuilderFactory.getProduct(), valueBuilderFactory.getProduct());
      }
    };
  }

  private KeyValuePairBuilder(@NotNull ObjectBuilder<K> keyBuilder, @NotNull ObjectBuilder<V> valueBuilder) {
    this.keyBuilder = keyBuilder;
    this.valueBuilder = valueBuilder;
  }

  @Override
  public boolean isValidKeyword(@NotNull String key) {
    // True when either builder knows the name; set drops, without error, any name that neither
    // builder knows.
    return keyBuilder.isValidKeyword(key) || valueBuilder.isValidKeyword(key);
  }

  @Override
  public void set(@NotNull String key, @NotNull String value) throws ParsingException {
    if (keyBuilder.isValidKeyword(key)) {
      keyBuilder.set(key, value);
    }
    if (valueBuilder.isValidKeyword(key)) {
      valueBuilder.set(key, value);
    }
  }

  @Override
  public void complete() throws ParsingException {
    // If the key builder throws, the value builder is never completed.
    keyBuilder.complete();
    valueBuilder.complete();
  }

  @Override
  @NotNull
  public KeyValuePair<K, V> getProduct() {
    return KeyValuePair.keyValuePair(keyBuilder.getProduct(), valueBuilder.getProduct());
  }
}
