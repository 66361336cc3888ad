/*
 * Routes the packets that ClusterNetwork has decoded, and registers itself with that network on
 * construction. A peer's query is answered at once from the local cache with a hit, miss or error
 * packet sent back to its sender. An answer to this node's own query goes to the waiter registered
 * under its key: a hit carries the sender's address, and a miss or an error carries null. A waiter
 * must be added before its query is sent, since an answer for a key with no waiter is dropped.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.diskcache.CacheAccess;
import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.diskcache.CacheKey;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the cluster's packets: answers the peers' queries from the local cache, and hands the
 * answers to this node's queries to the waiter registered for their key.
 */
public class CacheServiceListener {
    private static final Logger LOGGER = Logger.getLogger(CacheServiceListener.class.getName());

    @NotNull
    private final ClusterNetwork network;
    @NotNull
    private final Cache cache;
    /**
     * Holds one waiter per key; adding a second waiter for the same key replaces the first, and
     * removeWaiter drops whichever one is current.
     */
    private final ConcurrentMap<CacheKey, CacheServicePacketWaiter> waiters =
            new ConcurrentHashMap<CacheKey, CacheServicePacketWaiter>();

    public CacheServiceListener(@NotNull ClusterNetwork network, @NotNull Cache cache) {
        this.network = network;
        this.cache = cache;
        network.setListener(this);
    }

    public void addWaiter(@NotNull CacheKey key, @NotNull CacheServicePacketWaiter waiter) {
        waiters.put(key, waiter);
    }

    public void removeWaiter(@NotNull CacheKey key) {
        waiters.remove(key);
    }

    /**
     * Runs on the network's receive thread, so a query's cache lookup and reply hold up every
     * packet queued behind it.
     */
    void packetReceived(@NotNull SocketAddress from, @NotNull ClusterPacketType<?> type, @NotNull ClusterPacket packet) {
        if (type == ClusterPacketType.CACHE_QUERY) {
            answerQuery(from, ((CachePacketQuery) packet).key);
        } else if (type == ClusterPacketType.CACHE_HIT) {
            // The sender's address is passed on because that peer is the one holding the entry.
            notifyWaiter(((CachePacketHit) packet).key, from);
        } else if (type == ClusterPacketType.CACHE_MISS) {
            notifyWaiter(((CachePacketMiss) packet).key, null);
        } else if (type == ClusterPacketType.CACHE_ERROR) {
            notifyWaiter(((CachePacketError) packet).key, null);
        } else {
            // Any other type, such as UNKNOWN for an unrecognised id, is logged at FINE and
            // dropped.
            LOGGER.log(Level.FINE, "Ignoring cluster packet {0} of type {1} from {2}",
                       new Object[]{packet, type.id(), from});
        }
    }

    private void notifyWaiter(@NotNull CacheKey key, SocketAddress hitPeer) {
        final CacheServicePacketWaiter waiter = waiters.get(key);
        if (waiter != null) {
            waiter.notifyResponse(hitPeer);
        }
    }

    private void answerQuery(@NotNull SocketAddress from, @NotNull CacheKey key) {
        try {
            // An entry another thread is using answers a miss, so this receiving thread never waits.
            final CacheAccess access = cache.lookupSkipInUse(key);
            boolean hit = false;
            if (access != null) {
                try {
                    hit = access.isCacheHit();
                } finally {
                    // Released in finally, so the entry is let go even when isCacheHit throws.
                    access.dispose();
                }
            }
            if (hit) {
                network.sendPacket(from, ClusterPacketType.CACHE_HIT, new CachePacketHit(key));
            } else {
                network.sendPacket(from, ClusterPacketType.CACHE_MISS, new CachePacketMiss(key));
            }
        } catch (CacheException e) {
            LOGGER.log(Level.WARNING, "Failed to look up " + key + " for " + from, e);
            // A failed lookup still gets a reply, an error packet, which the asker's waiter counts
            // the same way as a miss.
            network.sendPacket(from, ClusterPacketType.CACHE_ERROR, new CachePacketError(key));
        }
    }
}
