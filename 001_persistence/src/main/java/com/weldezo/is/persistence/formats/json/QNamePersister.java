/*
 * Reads and writes QName values as JSON strings through QName.valueOf and QName.toString. One
 * shared instance is used, since the persister keeps no state of its own.
 */
package com.weldezo.is.persistence.formats.json;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A QName as a JSON string in its "{namespace}local" form ("local" with no namespace).
 */
final class QNamePersister extends JsonPersister<QName> {

  @NotNull
  private static final QNamePersister INSTANCE = new QNamePersister();

  @NotNull
  static JsonPersister<QName> qNamePersister() {
    return INSTANCE;
  }

  @Override
  @Nullable
  public QName load(@NotNull JsonTokenizer in) throws IOException {
    switch (in.nextToken()) {
      case NULL:
        return null;
      case STRING:
        // QName.valueOf splits "{urn:test}name" into the namespace urn:test and the local part
        // name; text without a leading brace becomes a local name with no namespace.
        return QName.valueOf(in.tokenValue());
      default:
        throw new IOException("Unexpected token: " + in.tokenValue());
    }
  }

  @Override
  public void store(@Nullable QName value, @NotNull Writer out) throws IOException {
    if (value == null) {
      out.write("null");
    } else {
      JsonGenerator.writeString(out, value.toString());
    }
  }

  private QNamePersister() {
    super(QName.class);
  }
}
