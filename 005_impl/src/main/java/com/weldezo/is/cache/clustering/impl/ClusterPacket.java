package com.weldezo.is.cache.clustering.impl;

/**
 * A packet sent between the nodes of a cluster; its {@link ClusterPacketType} says what it is.
 */
public interface ClusterPacket {
}
