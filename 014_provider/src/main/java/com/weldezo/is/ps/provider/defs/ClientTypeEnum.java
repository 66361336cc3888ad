package com.weldezo.is.ps.provider.defs;

/**
 * The cli= value, the type of the client that sent the request. The request model only carries it.
 */
public enum ClientTypeEnum {
}
