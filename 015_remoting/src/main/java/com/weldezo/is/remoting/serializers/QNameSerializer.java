/*
 * Writes a qualified name as two DataOutput.writeUTF strings, namespace URI then local part,
 * through one shared instance that holds no state.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * A qualified name as its namespace URI and local part, each as DataOutput.writeUTF writes it.
 */
public class QNameSerializer implements Serializer<QName> {

  private static final QNameSerializer INSTANCE = new QNameSerializer();

  @NotNull
  public static Serializer<QName> qNameSerializer() {
    return INSTANCE;
  }

  private QNameSerializer() {
  }

  @NotNull
  public QName load(@NotNull DataInput in) throws IOException {
    // Read into a local first so the read order plainly matches store. The prefix is not written,
    // so a loaded name has the default prefix.
    String namespaceUri = in.readUTF();
    return new QName(namespaceUri, in.readUTF());
  }

  public void store(@NotNull QName value, @NotNull DataOutput out) throws IOException {
    out.writeUTF(value.getNamespaceURI());
    out.writeUTF(value.getLocalPart());
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized name varies");
  }
}
