/*
 * Converts a DigimarcId to a fixed 21-byte record and back: five 4-byte ints, PINs included, then
 * useChroma as one byte, read in the same order they are written.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The five ints of a DigimarcId in declaration order, then useChroma: 21 bytes.
 */
public class DigimarcIdSerializer implements Serializer<DigimarcId> {

    /**
     * Shared instance; the constructor is private.
     */
    public static final Serializer<DigimarcId> SERIALIZER = new DigimarcIdSerializer();

    @Override
    @NotNull
    public DigimarcId load(@NotNull DataInput in) throws IOException {
        final int creatorId = in.readInt();
        final int creatorPin = in.readInt();
        final int distributorId = in.readInt();
        final int distributorPin = in.readInt();
        final int durability = in.readInt();
        // readBoolean sits last in the argument list, so it runs after the five ints, just as
        // store writes them.
        return new DigimarcId(creatorId, creatorPin, distributorId, distributorPin, durability, in.readBoolean());
    }

    @Override
    public void store(@NotNull DigimarcId value, @NotNull DataOutput out) throws IOException {
        out.writeInt(value.creatorId);
        out.writeInt(value.creatorPin);
        out.writeInt(value.distributorId);
        out.writeInt(value.distributorPin);
        out.writeInt(value.durability);
        out.writeBoolean(value.useChroma);
    }

    @Override
    public int dataLength() {
        // The size is fixed, so unlike the variable-length serializers this one can report it: 5 ×
        // 4 + 1 = 21.
        return 5 * 4 + 1;
    }

    private DigimarcIdSerializer() {
    }
}
