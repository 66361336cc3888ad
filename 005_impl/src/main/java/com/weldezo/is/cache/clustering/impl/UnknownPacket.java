package com.weldezo.is.cache.clustering.impl;

/**
 * A received packet of a type id this node does not know.
 */
public final class UnknownPacket implements ClusterPacket {
}
