package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Policy of a sized scale: scale freely, only shrink, or leave an image that is not larger than
 * the size as it is. NOTE: the ordinal is written to SLENG code.
 */
public enum ScaleEnum implements Writable {
    SCALE_UNCONSTRAINED,
    SCALE_DOWN,
    LIMIT_SIZE;

    public static ScaleEnum read(DataInputStream input) throws IOException {
        return values()[input.readInt()];
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(ordinal());
    }
}
