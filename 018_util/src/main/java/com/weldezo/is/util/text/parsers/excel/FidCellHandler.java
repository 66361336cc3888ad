/*
 * Turns rows of string cells into a collection. Row 0 is a header whose cell texts become
 * per-column keys. Each later row fills one element builder by those keys, and the finished
 * element is added to a result builder. A caller drives each row with startRow, then setCell for
 * each cell, then endRow; after the last row it calls complete and only then reads getProduct. The
 * header and record handling share the keys list and the current element builder, and static
 * factories pair an element builder factory with a list, a map or a supplied collection builder.
 */
package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;
import com.weldezo.is.util.text.parsers.ListCollector;
import com.weldezo.is.util.text.parsers.ObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class FidCellHandler<V, T> implements CellHandler<T> {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(FidCellHandler.class.getName());

  @NotNull
  private final Factory<? extends ObjectBuilder<V>> elementBuilderFactory;

  /**
   * Header keys indexed by column; a null entry marks a column whose values are skipped.
   */
  @NotNull
  private final List<String> keys = new ArrayList<String>();
  @NotNull
  private final CollectionBuilder<V, T, ParsingException> resultBuilder;
  @NotNull
  private Option<ObjectBuilder<V>> elementBuilder = Option.none();
  /**
   * Set by complete; every mutator asserts it is still false, and getProduct asserts it is true.
   */
  private boolean frozen;

  public static <V> Factory<FidCellHandler<V, List<V>>> factory(@NotNull final Factory<? extends ObjectBuilder<V>> elementBuilderFactory) {
    final Factory<ListCollector<V, ParsingException>> factory = ListCollector.factory();
    return factory(elementBuilderFactory, factory);
  }

  /**
   * Each getProduct of the returned factory takes a new result builder, so handlers made from it
   * never share results.
   */
  public static <V, T> Factory<FidCellHandler<V, T>> factory(@NotNull final Factory<? extends ObjectBuilder<V>> elementBuilderFactory,
                                                             @NotNull final Factory<? extends CollectionBuilder<V, T, ParsingException>> resultBuilderFactory) {
    return new Factory<FidCellHandler<V, T>>() {
      @Override
      @NotNull
      public FidCellHandler<V, T> getProduct() {
        final CollectionBuilder<V, T, ParsingException> resultBuilder = resultBuilderFactory.getProduct();
        return FidCellHandler.create(elementBuilderFactory, resultBuilder);
      }
    };
  }

  /**
   * Each record row becomes a KeyValuePair built from per-column keys, and the pairs are collected
   * into a map.
   */
  public static <K, V> FidCellHandler<KeyValuePair<K, V>, Map<K, V>> create(@NotNull final Factory<? extends ObjectBuilder<K>> keyBuilderFactory,
                                                                            @NotNull final Factory<? extends ObjectBuilder<V>> valueBuilderFactory) {
    final Factory<ObjectBuilder<KeyValuePair<K, V>>> entryBuilderFactory =
        KeyValuePairBuilder.factory(keyBuilderFactory, valueBuilderFactory);
    final CollectionBuilder<KeyValuePair<K, V>, Map<K, V>, ParsingException> resultBuilder = MapCollector.create();
    return create(entryBuilderFactory, resultBuilder);
  }

  public static <V> FidCellHandler<V, List<V>> create(@NotNull final Factory<? extends ObjectBuilder<V>> elementBuilderFactory) {
    final CollectionBuilder<V, List<V>, ParsingException> resultBuilder = ListCollector.create();
    return new FidCellHandler<V, List<V>>(elementBuilderFactory, resultBuilder);
  }

  public static <V, T> FidCellHandler<V, T> create(@NotNull final Factory<? extends ObjectBuilder<V>> elementBuilderFactory,
                                                   @NotNull final CollectionBuilder<V, T, ParsingException> resultBuilder) {
    return new FidCellHandler<V, T>(elementBuilderFactory, resultBuilder);
  }

  protected FidCellHandler(@NotNull final Factory<? extends ObjectBuilder<V>> elementBuilderFactory,
                           @NotNull final CollectionBuilder<V, T, ParsingException> resultBuilder) {
    this.elementBuilderFactory = elementBuilderFactory;
    this.resultBuilder = resultBuilder;
  }

  @Override
  @NotNull
  public T getProduct() {
    assert frozen;
    return resultBuilder.getProduct();
  }

  @Override
  public void startRow(final int row) throws ParsingException {
    assert !frozen;
    assert row >= 0;
    // The first record row reuses the builder created for the header row
    if (row == 0 || row >= 2) {
      elementBuilder = Option.some(elementBuilderFactory.getProduct());
    }
  }

  @Override
  public void endRow(final int row) throws ParsingException {
    assert !frozen;
    assert row >= 0;
    // Row 0 only yields keys, so no element is produced for it; from row 1 on, each row completes
    // its builder and appends the product.
    if (row > 0) {
      final ObjectBuilder<V> elementBuilder = this.elementBuilder.get();
      elementBuilder.complete();
      final V element = elementBuilder.getProduct();
      resultBuilder.add(element);
    }
  }

  @Override
  public void setCell(final int row, final int col, @NotNull final String value) throws ParsingException {
    assert !frozen;
    assert row >= 0 : row;
    assert col >= 0 : col;
    if (row == 0) {
      setHeaderCell(col, value);
    } else {
      setRecordCell(col, value);
    }
  }

  private void setRecordCell(final int col, @NotNull final String value) throws ParsingException {
    assert !frozen;
    // A column beyond the header's width is an error, while a column with a null key is silently
    // skipped. For example, with three header columns a value in col 3 reports "4 > 3", using
    // one-based column numbers.
    if (keys.size() > col) {
      final String key = keys.get(col);
      if (key != null) {
        elementBuilder.get().set(key, value);
      }
    } else {
      final String message = "Value '" + value + "' is placed outside of defined column range: " + (col + 1) + " > " + keys.size();
      throw new ParsingException(4, message, null);
    }
  }

  private void setHeaderCell(int col, @NotNull String value) {
    assert !frozen;
    // Header texts starting with a dot mark columns to ignore without logging a warning.
    if (value.startsWith(".")) {
      // List.add inserts at index col, so header cells must arrive left to right with col equal to
      // keys.size(), or an index exception is thrown.
      keys.add(col, null);
    } else {
      if (elementBuilder.get().isValidKeyword(value)) {
        keys.add(col, value);
      } else {
        keys.add(col, null);
        LOGGER.log(Level.WARNING, "Unrecognized column name: '" + value + "'. Column values will be ignored");
      }
    }
  }

  @Override
  public void complete() throws ParsingException {
    assert !frozen;
    // Frozen before the result builder completes, so the handler counts as finished even if that
    // call throws.
    frozen = true;
    resultBuilder.complete();
  }
}
