/*
 * Maps an enum constant to its ordinal as a 4-byte int, and maps it back through the constants
 * array taken once from the enum class.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An enum constant as its int ordinal.
 */
public class EnumSerializer<E extends Enum<E>> implements Serializer<E> {

    @NotNull
    private final E[] values;

    @NotNull
    public static <E extends Enum<E>> Serializer<E> enumSerializer(@NotNull Class<E> enumClass) {
        return new EnumSerializer<E>(enumClass);
    }

    @Override
    @NotNull
    public E load(@NotNull DataInput in) throws IOException {
        // An ordinal outside the array throws ArrayIndexOutOfBoundsException; reordering the
        // enum's constants changes what stored ordinals mean.
        return values[in.readInt()];
    }

    @Override
    public void store(@NotNull E value, @NotNull DataOutput out) throws IOException {
        out.writeInt(value.ordinal());
    }

    @Override
    public int dataLength() {
        return 4;
    }

    private EnumSerializer(@NotNull Class<E> enumClass) {
        this.values = enumClass.getEnumConstants();
    }
}
