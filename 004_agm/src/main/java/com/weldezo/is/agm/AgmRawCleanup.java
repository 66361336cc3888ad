/*
 * Each run walks the save folder recursively, deletes files modified before now minus maxRawAge,
 * and logs the count at FINE.
 */
package com.weldezo.is.agm;

import java.io.File;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the raw bitmaps and renders in the image server's save folder (imageServerSaveDirectory)
 * that are older than the maximum raw age, in milliseconds, each time it runs.
 */
public class AgmRawCleanup extends TimerTask {
    private static final Logger LOGGER = Logger.getLogger(AgmRawCleanup.class.getName());

    @NotNull
    private final AgmConfiguration config;
    /**
     * volatile, so a value set from another thread is seen by the next run.
     */
    private volatile long maxRawAge;

    public AgmRawCleanup(@NotNull AgmConfiguration config) {
        this.config = config;
        this.maxRawAge = config.getMaxRawAge();
    }

    public void setMaxRawAge(long maxRawAge) {
        this.maxRawAge = maxRawAge;
    }

    @Override
    public void run() {
        // Example: with maxRawAge 3600000 and now at 10000000, files modified before 6400000 are
        // deleted.
        final int deleted = delete(new File(config.getImageServerSaveDirectory()), System.currentTimeMillis() - maxRawAge);
        LOGGER.log(Level.FINE, "Deleted " + deleted + " raw files");
    }

    private static int delete(@NotNull File folder, long before) {
        int deleted = 0;
        final File[] files = folder.listFiles();
        // A null listing, for a missing or unreadable folder, deletes nothing. Folders are only
        // descended into, never deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleted += delete(files[i], before);
            } else if (files[i].lastModified() < before && files[i].delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
