/*
 * Writes values whose type is known only at run time by putting the schema type's qualified name
 * in front of the value. Load reads that name first and uses it to find the serializer for the
 * value that follows.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.remoting.Mapping;
import com.weldezo.is.remoting.Mappings;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * A value of any mapped type: the name of its type, then the value as that type writes it.
 */
public class AnyTypeSerializer implements Serializer<Object> {

  @NotNull
  private final Mappings mappings;

  @NotNull
  private final Serializer<QName> qNameSerializer = QNameSerializer.qNameSerializer();

  @NotNull
  public static Serializer<Object> anyTypeSerializer(@NotNull Mappings mappings) {
    return new AnyTypeSerializer(mappings);
  }

  private AnyTypeSerializer(@NotNull Mappings mappings) {
    this.mappings = mappings;
  }

  public Object load(@NotNull DataInput in) throws IOException {
    QName type = qNameSerializer.load(in);
    return mappings.getSerializer(type).load(in);
  }

  public void store(@NotNull Object value, @NotNull DataOutput out) throws IOException {
    // The lookup key is the value's runtime class; with no mapping, the IOException comes before
    // anything is written.
    Mapping<?> mapping = mappings.getMapping(value.getClass());
    if (mapping == null) {
      throw new IOException("No schema type for " + value.getClass());
    }
    qNameSerializer.store(mapping.name, out);
    // Name first, then value, the same order load reads them in.
    mappings.getSerializer(mapping.name).store(value, out);
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a value of any type varies");
  }
}
