/*
 * Holds a palette as a flat byte array of three-byte color entries, compared and hashed by its
 * content. The no-argument constructor gives an empty set, and the array constructor takes a table
 * whose length should be a multiple of three. write and read form a round trip: a four-byte length
 * followed by the raw bytes.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.StringUtil;
import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class QuantizeColorSet implements Serializable, Writable {

  public QuantizeColorSet() {
    this.colorListByteArray = EMPTY_BYTES;
  }

  public QuantizeColorSet(@NotNull byte[] quantizationTable) {
    // The multiple-of-three rule is checked only when assertions are enabled, so otherwise any
    // length that read passes in is accepted here.
    assert quantizationTable.length % 3 == 0 : quantizationTable.length;
    this.colorListByteArray = ArrayUtil.copy(quantizationTable);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QuantizeColorSet)) return false;

    QuantizeColorSet that = (QuantizeColorSet)o;

    return Arrays.equals(colorListByteArray, that.colorListByteArray);
  }

  public int hashCode() {
    return Arrays.hashCode(colorListByteArray);
  }

  public void write(DataOutputStream stream) throws IOException {
    stream.writeInt(colorListByteArray.length);
    stream.write(colorListByteArray, 0, colorListByteArray.length);
  }

  public static QuantizeColorSet read(DataInputStream stream) throws IOException {
    // A negative length makes the array allocation throw NegativeArraySizeException, and a stream
    // shorter than the length makes readFully throw EOFException.
    int length = stream.readInt();
    byte[] bytes = new byte[length];
    stream.readFully(bytes);
    return new QuantizeColorSet(bytes);
  }

  public String toString() {
    assert colorListByteArray.length % 3 == 0 : colorListByteArray.length;
    StringBuilder sb = new StringBuilder(colorListByteArray.length * 7);
    for (int j = 0; j < colorListByteArray.length; j += 3) {
      sb.append(StringUtil.toHexString(colorListByteArray[j]));
      sb.append(StringUtil.toHexString(colorListByteArray[j+1]));
      sb.append(StringUtil.toHexString(colorListByteArray[j+2]));
      sb.append(',');
    }
    // Drops the comma after the last entry; an empty set skips this step and yields an empty
    // string.
    if (sb.length() != 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  public byte[] getAsRGBByteArray() {
    return ArrayUtil.copy(colorListByteArray);
  }

  /**
   * Counts bytes, not colors: each color takes three bytes.
   */
  public int length() {
    return colorListByteArray.length;
  }

  private static final byte[] EMPTY_BYTES = new byte[0];

  @NotNull
  private final byte[] colorListByteArray;
}
