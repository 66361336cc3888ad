package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;

/**
 * The caching facts of an FXG document that a request embeds: when it expires (milliseconds since
 * 1970, -1 for never), its last modification and its version key.
 */
public class EmbeddedFxgDoc {
    private final long timeToLive;
    private final boolean useLastModified;
    private final long lastModified;
    @NotNull
    private final byte[] versionKey;

    public EmbeddedFxgDoc(long timeToLive, boolean useLastModified, long lastModified, @NotNull byte[] versionKey) {
        this.timeToLive = timeToLive;
        this.useLastModified = useLastModified;
        this.lastModified = lastModified;
        this.versionKey = versionKey;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public boolean getUseLastModified() {
        return useLastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    @NotNull
    public byte[] getVersionKey() {
        return versionKey;
    }
}
