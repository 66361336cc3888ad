/*
 * Writes a CachePacketHit as nothing but its cache key and reads it back the same way, delegating
 * to the shared cache key serializer. Its length is therefore the key serializer's fixed length.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import static com.weldezo.is.util.diskcache.CacheKeySerializer.cacheKeySerializer;

/**
 * The key's digest.
 */
public final class CachePacketHitSerializer implements Serializer<CachePacketHit> {
    /**
     * Holds no state, so one shared instance serves all callers; the private constructor keeps it
     * the only one.
     */
    public static final CachePacketHitSerializer CACHE_HIT_SERIALIZER = new CachePacketHitSerializer();

    private CachePacketHitSerializer() {
    }

    @Override
    public CachePacketHit load(DataInput in) throws IOException {
        return new CachePacketHit(cacheKeySerializer().load(in));
    }

    @Override
    public void store(CachePacketHit value, DataOutput out) throws IOException {
        cacheKeySerializer().store(value.key, out);
    }

    @Override
    public int dataLength() {
        // Matches store, which writes only the key.
        return cacheKeySerializer().dataLength();
    }
}
