/*
 * Defines the cluster packet types, each pairing an integer code with its packet serializer.
 * Numbered types append themselves to a shared list during class initialization, so each code
 * equals its list index; the unknown type has a negative code and is kept out of the list.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Integral values for intra-cluster cache packet type codes.
 */
public final class ClusterPacketType<T extends ClusterPacket> {

    /**
     * Declared before the constants because static fields initialize in order, and the numbering
     * constructor appends to this list.
     */
    public static final List<ClusterPacketType<?>> VALUE_LIST =
            new ArrayList<ClusterPacketType<?>>();

    public static final ClusterPacketType<UnknownPacket> UNKNOWN =
            new ClusterPacketType<UnknownPacket>(-1,
                    UnknownPacketSerializer.UNKNOWN_PACKET_SERIALIZER);
    /**
     * Declaration order fixes the codes: CACHE_QUERY 0, CACHE_HIT 1, CACHE_MISS 2, CACHE_ERROR 3,
     * NOP 4.
     */
    public static final ClusterPacketType<CachePacketQuery> CACHE_QUERY =
            new ClusterPacketType<CachePacketQuery>(CachePacketQuerySerializer.CACHE_QUERY_SERIALIZER);
    public static final ClusterPacketType<CachePacketHit> CACHE_HIT =
            new ClusterPacketType<CachePacketHit>(CachePacketHitSerializer.CACHE_HIT_SERIALIZER);
    public static final ClusterPacketType<CachePacketMiss> CACHE_MISS =
            new ClusterPacketType<CachePacketMiss>(CachePacketMissSerializer.CACHE_MISS_SERIALIZER);
    public static final ClusterPacketType<CachePacketError> CACHE_ERROR =
            new ClusterPacketType<CachePacketError>(CachePacketErrorSerializer.CACHE_ERROR_SERIALIZER);
    public static final ClusterPacketType<NopPacket> NOP =
            new ClusterPacketType<NopPacket>(NopPacketSerializer.NOP_PACKET_SERIALIZER);

    private final int id;

    @NotNull
    private final Serializer<T> packetSerializer;

    public int id() {
        return id;
    }

    @NotNull
    public Serializer<T> packetSerializer() {
        return packetSerializer;
    }

    private ClusterPacketType(int id,
                              @NotNull Serializer<T> packetSerializer) {
        // Explicit codes must be negative so they never clash with list indices; this is checked
        // only when assertions are enabled.
        assert id < 0;
        this.id = id;
        this.packetSerializer = packetSerializer;
    }

    private ClusterPacketType(@NotNull Serializer<T> packetSerializer) {
        // The size is read before the add, so the code is this type's index in the list.
        id = VALUE_LIST.size();
        this.packetSerializer = packetSerializer;

        VALUE_LIST.add(this);
    }
}
