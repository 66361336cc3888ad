package com.weldezo.is.agm.server;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the FXG documents rendered of each version and their sizes, and logs and restarts the
 * counts each time it runs.
 */
public class AGMStatsLogger implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(AGMStatsLogger.class.getName());

    private final AtomicLong fxg1Count = new AtomicLong();
    private final AtomicLong fxg1Size = new AtomicLong();
    private final AtomicLong fxg2Count = new AtomicLong();
    private final AtomicLong fxg2Size = new AtomicLong();

    /**
     * @param size the document's size in bytes
     */
    public void logFxg1(long size) {
        fxg1Count.incrementAndGet();
        fxg1Size.addAndGet(size);
    }

    public void logFxg2(long size) {
        fxg2Count.incrementAndGet();
        fxg2Size.addAndGet(size);
    }

    public void run() {
        LOGGER.log(Level.INFO, "FXG 1 documents: " + fxg1Count.getAndSet(0) + " (" + fxg1Size.getAndSet(0) + " bytes), FXG 2 documents: "
                               + fxg2Count.getAndSet(0) + " (" + fxg2Size.getAndSet(0) + " bytes)");
    }
}
