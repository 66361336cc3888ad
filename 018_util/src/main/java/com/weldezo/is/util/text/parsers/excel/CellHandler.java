package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a table cell by cell, rows and columns counted from 0; getProduct() gives the result
 * after complete().
 */
public interface CellHandler<T> extends Factory<T> {

  void startRow(int row) throws ParsingException;

  void setCell(int row, int col, @NotNull String value) throws ParsingException;

  void endRow(int row) throws ParsingException;

  void complete() throws ParsingException;
}
