/*
 * Writes a CachePacketQuery as its client id string followed by its cache key, and load reads them
 * back in that same order, so load and store must change together.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import static com.weldezo.is.util.diskcache.CacheKeySerializer.cacheKeySerializer;
import static com.weldezo.is.util.serializers.Serializers.STRING_SERIALIZER;

/**
 * The client id, then the key's digest.
 */
public final class CachePacketQuerySerializer implements Serializer<CachePacketQuery> {
    public static final CachePacketQuerySerializer CACHE_QUERY_SERIALIZER = new CachePacketQuerySerializer();

    private CachePacketQuerySerializer() {
    }

    @Override
    public CachePacketQuery load(DataInput in) throws IOException {
        final String clientId = STRING_SERIALIZER.load(in);
        return new CachePacketQuery(clientId, cacheKeySerializer().load(in));
    }

    @Override
    public void store(CachePacketQuery value, DataOutput out) throws IOException {
        STRING_SERIALIZER.store(value.clientId, out);
        cacheKeySerializer().store(value.key, out);
    }

    @Override
    public int dataLength() {
        // Client ids vary in length, so the packet has no fixed length; callers must not rely on
        // dataLength for this packet.
        throw new UnsupportedOperationException("client ids differ in length");
    }
}
