/*
 * Describes a color quantization request made of a palette type, a dither mode, a target color
 * count and an optional explicit color table. The constructor is private, so instances come from
 * Builder, whose getProduct copies the builder's current fields into a new spec with final fields;
 * one builder can therefore yield several specs. Binary persistence in both directions goes
 * through the shared SERIALIZER, and equals and hashCode cover all four fields.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Writable;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class QuantizeSpec implements Writable, Serializable {

  public static class Builder implements Factory<QuantizeSpec> {
    
    @NotNull
    public Builder setPaletteType(@NotNull QuantizeColorPaletteTypeEnum paletteType) {
      this.paletteType = paletteType;

      return this;
    }

    @NotNull
    public Builder setDither(@NotNull QuantizeColorDitherEnum dither) {
      this.dither = dither;

      return this;
    }

    @NotNull
    public Builder setColorCount(int colorCount) {
      this.colorCount = colorCount;

      return this;
    }

    @NotNull
    public Builder setQuantizationTable(@NotNull QuantizeColorSet quantizeTable) {
      this.quantizeTable = quantizeTable;

      return this;
    }

    @NotNull
    @Override
    public QuantizeSpec getProduct() {
      return new QuantizeSpec(this);
    }

    /**
     * Unlike the other builder fields this one has no default, so it stays null unless
     * setPaletteType is called before getProduct.
     */
    @NotNull
    private QuantizeColorPaletteTypeEnum paletteType;
    @NotNull
    private QuantizeColorDitherEnum dither = QuantizeColorDitherEnum.OFF;
    private int colorCount;
    /**
     * Defaults to an empty set, which toString leaves out; the spec receives this same reference
     * rather than a new set.
     */
    @NotNull
    private QuantizeColorSet quantizeTable = new QuantizeColorSet();
  }

  private QuantizeSpec(@NotNull Builder builder) {
    paletteType = builder.paletteType;
    dither = builder.dither;
    colorCount = builder.colorCount;
    quantizeTable = builder.quantizeTable;
    assert quantizeTable.length() % 3 == 0 : quantizeTable.length();
  }

  /**
   * Both read and write delegate to this one instance, so the stream layout is whatever it stores
   * and loads.
   */
  public static final Serializer<QuantizeSpec> SERIALIZER = new QuantizeSpecSerializer();

  public static Serializer<QuantizeSpec> serializer() {
    return SERIALIZER;
  }

  public final int colorCount;
  @NotNull
  public final QuantizeColorDitherEnum dither;
  @NotNull
  public final QuantizeColorPaletteTypeEnum paletteType;
  @NotNull
  public final QuantizeColorSet quantizeTable;


  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QuantizeSpec)) return false;

    QuantizeSpec that = (QuantizeSpec)o;

    if (colorCount != that.colorCount) return false;
    if (dither != that.dither) return false;
    if (paletteType != that.paletteType) return false;
    if (!quantizeTable.equals(that.quantizeTable)) return false;

    return true;
  }

  public int hashCode() {
    // Combines the same four fields that equals compares, each step multiplying by 31, so equal
    // specs get equal hashes.
    int result = colorCount;
    result = 31 * result + dither.hashCode();
    result = 31 * result + paletteType.hashCode();
    result = 31 * result + quantizeTable.hashCode();
    return result;
  }

  public static Builder builder() {
    return new Builder();
  }

  @NotNull
  public static QuantizeSpec read(@NotNull DataInputStream stream) throws IOException {
    return SERIALIZER.load(stream);
  }

  @NotNull
  public String toString() {
    StringBuilder sb = new StringBuilder()
      .append(paletteType)
      .append(',')
      .append(dither)
      .append(',')
      .append(colorCount);
    // The table is appended only when it holds bytes, so a spec with an empty table prints just
    // three comma-separated values.
    if (quantizeTable.length() > 0) {
      sb.append(',').append(quantizeTable);
    }
    // Lowercasing applies to the whole text, including any letters in the table's hex output.
    return sb.toString().toLowerCase();
  }

  public void write(@NotNull DataOutputStream stream) throws IOException {
    SERIALIZER.store(this, stream);
  }
}
