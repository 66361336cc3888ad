package com.weldezo.is.ps.provider;

import java.io.Serializable;

/**
 * A cached response: the rendered bytes and the version key of the sources they came from.
 */
public class CacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] pixels;
    public byte[] versionKey;
}
