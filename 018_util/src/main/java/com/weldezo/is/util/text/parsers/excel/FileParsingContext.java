package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.text.ParsingContext;

import java.io.LineNumberReader;

import org.jetbrains.annotations.NotNull;

/**
 * The file and the line the reader is at, as "file:line" (lines counted from 1).
 */
public class FileParsingContext implements ParsingContext {

  @NotNull
  private final String fileName;
  @NotNull
  private final LineNumberReader reader;

  public FileParsingContext(@NotNull String fileName, @NotNull LineNumberReader reader) {
    this.fileName = fileName;
    this.reader = reader;
  }

  @Override
  public String toString() {
    return fileName + ":" + (reader.getLineNumber() + 1);
  }
}
