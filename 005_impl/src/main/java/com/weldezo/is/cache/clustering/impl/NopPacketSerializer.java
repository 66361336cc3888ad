/*
 * Writes and reads nothing for a NopPacket, so a packet sent with it is only its type id byte;
 * load returns a new packet on each call.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * No data.
 */
public final class NopPacketSerializer implements Serializer<NopPacket> {
    public static final NopPacketSerializer NOP_PACKET_SERIALIZER = new NopPacketSerializer();

    private NopPacketSerializer() {
    }

    @Override
    public NopPacket load(DataInput in) {
        return new NopPacket();
    }

    @Override
    public void store(NopPacket value, DataOutput out) {
    }

    @Override
    public int dataLength() {
        return 0;
    }
}
