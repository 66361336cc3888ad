package com.weldezo.is.cache.clustering.impl;

/**
 * A packet that asks for nothing.
 */
public final class NopPacket implements ClusterPacket {
}
