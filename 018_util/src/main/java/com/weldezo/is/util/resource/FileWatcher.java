package com.weldezo.is.util.resource;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a file changed since the time stamp last tracked (at first: when the watcher was
 * made).
 */
public class FileWatcher {

    @NotNull
    private final File file;
    private long trackedTimeStamp;

    public FileWatcher(@NotNull File file) {
        this.file = file;
        this.trackedTimeStamp = file.lastModified();
    }

    /**
     * True when the file's time stamp (0 once it is gone) differs from the tracked one and has not
     * changed for quietPeriod ms, so that a file still being written is not reported yet.
     */
    public synchronized boolean isModified(long quietPeriod) {
        final long timeStamp = file.lastModified();
        return timeStamp != trackedTimeStamp && System.currentTimeMillis() - timeStamp >= quietPeriod;
    }

    public synchronized void updateTrackedTimeStamp(long timeStamp) {
        trackedTimeStamp = timeStamp;
    }
}
