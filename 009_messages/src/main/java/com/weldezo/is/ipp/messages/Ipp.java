package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

/**
 * The IPP codec. Every value is written big-endian as java.io.DataOutput writes it: int, double,
 * boolean (one byte); a string or byte array as an int length (-1 for null) and its bytes (UTF-8);
 * an array as an int count (-1 for null) and its elements; a struct, message or property as the
 * id MessageHandler registers for its class (0 for null) and its fields in order.
 */
public final class Ipp {

  private Ipp() {
  }

  /**
   * Checked only when assertions are enabled; callers go on after a false condition otherwise.
   */
  public static void Assert(boolean condition, String message) {
    assert condition : message;
  }

  public static int UnstuffInt(byte[] buffer, int offset) {
    return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
        | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
  }

  public static void StuffInt(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte) (value >>> 24);
    buffer[offset + 1] = (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
  }

  public static void StuffLong(byte[] buffer, int offset, long value) {
    StuffInt(buffer, offset, (int) (value >>> 32));
    StuffInt(buffer, offset + 4, (int) value);
  }

  public static void StuffString(DataOutput out, String value) throws IOException {
    StuffBytes(out, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
  }

  public static String UnstuffString(DataInput in) throws IOException {
    byte[] bytes = UnstuffBytes(in);
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  public static void StuffBytes(DataOutput out, byte[] value) throws IOException {
    if (value == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(value.length);
      out.write(value);
    }
  }

  public static byte[] UnstuffBytes(DataInput in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] value = new byte[length];
    in.readFully(value);
    return value;
  }

  public static void StuffStrings(DataOutput out, String[] values) throws IOException {
    out.writeInt(values == null ? -1 : values.length);
    if (values != null) {
      for (String value : values) {
        StuffString(out, value);
      }
    }
  }

  public static String[] UnstuffStrings(DataInput in) throws IOException {
    int count = in.readInt();
    if (count < 0) {
      return null;
    }
    String[] values = new String[count];
    for (int i = 0; i < count; i++) {
      values[i] = UnstuffString(in);
    }
    return values;
  }

  public static void StuffObject(DataOutput out, IppStruct value) throws IOException {
    if (value == null) {
      out.writeInt(0);
    } else {
      out.writeInt(MessageHandler.messageId(value.getClass()));
      value.stuff(out);
    }
  }

  /**
   * Reads a value written by StuffObject; one of another type than expected fails.
   */
  public static <T extends IppStruct> T UnstuffObject(DataInput in, Class<T> type) throws IOException {
    int id = in.readInt();
    if (id == 0) {
      return null;
    }
    IppStruct value = MessageHandler.allocate(id);
    if (!type.isInstance(value)) {
      throw new IOException("IPP " + type.getSimpleName() + " expected, got " + value.getClass().getSimpleName());
    }
    value.unstuff(in);
    return type.cast(value);
  }

  public static void StuffObjects(DataOutput out, IppStruct[] values) throws IOException {
    out.writeInt(values == null ? -1 : values.length);
    if (values != null) {
      for (IppStruct value : values) {
        StuffObject(out, value);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static <T extends IppStruct> T[] UnstuffObjects(DataInput in, Class<T> type) throws IOException {
    int count = in.readInt();
    if (count < 0) {
      return null;
    }
    T[] values = (T[]) Array.newInstance(type, count);
    for (int i = 0; i < count; i++) {
      values[i] = UnstuffObject(in, type);
    }
    return values;
  }
}
