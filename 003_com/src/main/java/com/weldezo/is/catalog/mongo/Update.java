package com.weldezo.is.catalog.mongo;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of the catalog database's update log: an asset of a catalog (the path of a record, a
 * font file or an ICC profile) was written, touched or deleted at time. Times in the log only
 * grow, so a reader asks for the entries after the last time it has seen.
 */
public final class Update {
    public final long time;
    @NotNull
    public final String rootId;
    @NotNull
    public final String path;
    public final boolean deleted;

    @NotNull
    public static Update update(long time, @NotNull String rootId, @NotNull String path, boolean deleted) {
        return new Update(time, rootId, path, deleted);
    }

    private Update(long time, @NotNull String rootId, @NotNull String path, boolean deleted) {
        this.time = time;
        this.rootId = rootId;
        this.path = path;
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return time + (deleted ? " deleted " : " ") + rootId + ':' + path;
    }
}
