/*
 * Converts a DigimarcInfo to a fixed 23-byte record and back: the type ordinal, three one-byte
 * flags and four ints, read in the order written; digimarcInfoSerializer hands out one shared
 * instance.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The watermark type as an int ordinal, the three flags, then the four ints: 23 bytes.
 */
public class DigimarcInfoSerializer implements Serializer<DigimarcInfo> {

    /**
     * It holds no state, so one instance serves every caller.
     */
    private static final Serializer<DigimarcInfo> INSTANCE = new DigimarcInfoSerializer();

    @NotNull
    public static Serializer<DigimarcInfo> digimarcInfoSerializer() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public DigimarcInfo load(@NotNull DataInput in) throws IOException {
        // An ordinal outside DigimarcWatermarkType.values() throws ArrayIndexOutOfBoundsException;
        // reordering or inserting constants changes what stored records mean.
        final DigimarcWatermarkType watermarkType = DigimarcWatermarkType.values()[in.readInt()];
        final boolean adultContentFlag = in.readBoolean();
        final boolean restrictedFlag = in.readBoolean();
        final boolean copyProtectedFlag = in.readBoolean();
        final int imageId = in.readInt();
        final int transactionId = in.readInt();
        final int copyright1 = in.readInt();
        return new DigimarcInfo(watermarkType, adultContentFlag, restrictedFlag, copyProtectedFlag, imageId,
                                transactionId, copyright1, in.readInt());
    }

    @Override
    public void store(@NotNull DigimarcInfo value, @NotNull DataOutput out) throws IOException {
        out.writeInt(value.watermarkType.ordinal());
        out.writeBoolean(value.adultContentFlag);
        out.writeBoolean(value.restrictedFlag);
        out.writeBoolean(value.copyProtectedFlag);
        out.writeInt(value.imageId);
        out.writeInt(value.transactionId);
        out.writeInt(value.copyright1);
        out.writeInt(value.copyright2);
    }

    @Override
    public int dataLength() {
        // The ordinal int, three boolean bytes and four ints: 4 + 3 + 16 = 23.
        return 4 + 3 + 4 * 4;
    }

    private DigimarcInfoSerializer() {
    }
}
