package com.weldezo.is.catalog.fid;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A compiled record file: its path (null for records that came from no file) and the file's time
 * stamp when it was compiled.
 */
public final class SourceSpec implements Serializable {
    @Nullable
    public final String path;
    public final long timeStamp;

    public SourceSpec(@Nullable String path, long timeStamp) {
        this.path = path;
        this.timeStamp = timeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SourceSpec)) {
            return false;
        }
        SourceSpec that = (SourceSpec) o;
        return timeStamp == that.timeStamp && (path == null ? that.path == null : path.equals(that.path));
    }

    @Override
    public int hashCode() {
        return 31 * (path != null ? path.hashCode() : 0) + (int) (timeStamp ^ (timeStamp >>> 32));
    }

    @Override
    public String toString() {
        return path + "@" + timeStamp;
    }
}
