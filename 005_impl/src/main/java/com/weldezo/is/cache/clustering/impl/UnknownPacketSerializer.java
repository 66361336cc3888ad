/*
 * Reads no bytes and returns a new UnknownPacket, so whatever follows an unrecognised type id in a
 * datagram is skipped; store writes nothing, and the private constructor leaves the constant as
 * the one instance.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * No data.
 */
public final class UnknownPacketSerializer implements Serializer<UnknownPacket> {
    public static final UnknownPacketSerializer UNKNOWN_PACKET_SERIALIZER = new UnknownPacketSerializer();

    private UnknownPacketSerializer() {
    }

    @Override
    public UnknownPacket load(DataInput in) {
        return new UnknownPacket();
    }

    @Override
    public void store(UnknownPacket value, DataOutput out) {
    }

    @Override
    public int dataLength() {
        return 0;
    }
}
