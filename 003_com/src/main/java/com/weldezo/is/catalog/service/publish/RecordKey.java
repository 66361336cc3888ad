/*
 * Pairs a record id with its object type as an immutable value. Its equals and hashCode cover both
 * fields, so it works as a map or set key. It also offers one shared serializer for its binary
 * form.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a record within its catalog: the record id and its type.
 */
public final class RecordKey {
  @NotNull
  public final String id;
  @NotNull
  public final ObjectTypeEnum type;

  private static final Serializer<ObjectTypeEnum> TYPE_SERIALIZER = Serializers.enumSerializer(ObjectTypeEnum.class);

  private static final Serializer<RecordKey> SERIALIZER = new Serializer<RecordKey>() {
    @Override
    public RecordKey load(DataInput in) throws IOException {
      final String id = Serializers.STRING_SERIALIZER.load(in);
      // The id is read into a local first, so it is taken from the stream before the type, in the
      // order that store writes them.
      return recordKey(id, TYPE_SERIALIZER.load(in));
    }

    @Override
    public void store(RecordKey value, DataOutput out) throws IOException {
      Serializers.STRING_SERIALIZER.store(value.id, out);
      TYPE_SERIALIZER.store(value.type, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
      // The id's length varies, so no fixed record length exists.
      throw new UnsupportedOperationException("the length of a record key varies");
    }
  };

  @NotNull
  public static RecordKey recordKey(@NotNull String id, @NotNull ObjectTypeEnum type) {
    return new RecordKey(id, type);
  }

  /**
   * The id, then the type.
   */
  @NotNull
  public static Serializer<RecordKey> recordKeySerializer() {
    return SERIALIZER;
  }

  private RecordKey(@NotNull String id, @NotNull ObjectTypeEnum type) {
    this.id = id;
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RecordKey)) {
      return false;
    }
    final RecordKey that = (RecordKey) o;
    // Enum constants are singletons, so == compares the types; two keys with the same id but
    // different types are not equal.
    return id.equals(that.id) && type == that.type;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal keys get equal hashes.
    return 31 * id.hashCode() + type.hashCode();
  }

  @Override
  public String toString() {
    return id + ':' + type;
  }
}
