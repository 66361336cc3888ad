/*
 * Writes a CachePacketMiss as its cache key only and reads it back the same way, delegating each
 * step to the shared cache key serializer. A miss packet thus has the key serializer's fixed
 * length.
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
public final class CachePacketMissSerializer implements Serializer<CachePacketMiss> {
    /**
     * Holds no state, so one shared instance serves all callers; the private constructor keeps it
     * the only one.
     */
    public static final CachePacketMissSerializer CACHE_MISS_SERIALIZER = new CachePacketMissSerializer();

    private CachePacketMissSerializer() {
    }

    @Override
    public CachePacketMiss load(DataInput in) throws IOException {
        return new CachePacketMiss(cacheKeySerializer().load(in));
    }

    @Override
    public void store(CachePacketMiss value, DataOutput out) throws IOException {
        cacheKeySerializer().store(value.key, out);
    }

    @Override
    public int dataLength() {
        // Equal to the key's length, because the key is the only field stored.
        return cacheKeySerializer().dataLength();
    }
}
