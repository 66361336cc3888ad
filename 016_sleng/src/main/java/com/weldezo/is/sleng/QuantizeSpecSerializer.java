/*
 * load reads back exactly what store writes, field by field. dataLength is unsupported because the
 * table's length varies.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Palette type and dither as int ordinals, the colour count, then the table as its byte length and
 * bytes, as QuantizeColorSet writes it.
 */
public class QuantizeSpecSerializer implements Serializer<QuantizeSpec> {

    @Override
    @NotNull
    public QuantizeSpec load(@NotNull DataInput in) throws IOException {
        // Each ordinal is looked up in a VALUES list, so a stream read back needs the same
        // constant order as the one that wrote it.
        final QuantizeSpec.Builder builder = QuantizeSpec.builder()
                .setPaletteType(QuantizeColorPaletteTypeEnum.VALUES.get(in.readInt()))
                .setDither(QuantizeColorDitherEnum.VALUES.get(in.readInt()))
                .setColorCount(in.readInt());
        final byte[] table = new byte[in.readInt()];
        // readFully reads the whole table or throws EOFException if the stream ends early.
        in.readFully(table);
        return builder.setQuantizationTable(new QuantizeColorSet(table)).getProduct();
    }

    @Override
    public void store(@NotNull QuantizeSpec value, @NotNull DataOutput out) throws IOException {
        out.writeInt(value.paletteType.ordinal());
        out.writeInt(value.dither.ordinal());
        out.writeInt(value.colorCount);
        // The RGB byte form written here is the one the QuantizeColorSet constructor in load takes
        // back.
        final byte[] table = value.quantizeTable.getAsRGBByteArray();
        out.writeInt(table.length);
        out.write(table);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized quantize spec varies");
    }
}
