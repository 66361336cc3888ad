package com.weldezo.is.cache.clustering.impl;

import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the answers to one query. Each answer counts the latch down; once a peer has answered a
 * hit, at most maxOverlap more answers are waited for before the latch is released.
 */
public class CacheServicePacketWaiter {
    @NotNull
    private final CacheServiceClientRequestStatus status;
    @NotNull
    private final CountDownLatch latch;
    private int overlapLeft;
    @Nullable
    private SocketAddress peer;

    public CacheServicePacketWaiter(@NotNull CacheServiceClientRequestStatus status, @NotNull CountDownLatch latch,
                                    int maxOverlap) {
        this.status = status;
        this.latch = latch;
        this.overlapLeft = maxOverlap;
    }

    /**
     * @param hitPeer the peer that holds the key, or null for a miss or an error
     */
    synchronized void notifyResponse(@Nullable SocketAddress hitPeer) {
        status.notifyQueryResponse(hitPeer != null);
        if (peer != null) {
            overlapLeft--;
        } else {
            peer = hitPeer;
        }
        latch.countDown();
        if (peer != null && overlapLeft <= 0) {
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }
    }

    /**
     * @return the first peer that answered a hit, or null
     */
    @Nullable
    public synchronized SocketAddress getPeer() {
        return peer;
    }
}
