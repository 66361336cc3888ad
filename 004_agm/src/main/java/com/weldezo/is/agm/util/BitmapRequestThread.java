/*
 * A plain holder: the download's thread id, URL and creation time are fixed at construction, while
 * waiting threads are appended later; dependentThreads() hands out the live queue, not a copy.
 */
package com.weldezo.is.agm.util;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The thread that downloads one raw bitmap URL, with the threads waiting for that download.
 */
public class BitmapRequestThread {
    private final long threadID;
    private final String serverURL;
    /**
     * Taken in epoch milliseconds when the holder is built, not when the download starts.
     */
    private final long requestedDate = System.currentTimeMillis();
    private final Collection<Thread> dependentThreads = new ConcurrentLinkedQueue<Thread>();

    public BitmapRequestThread(long threadID, String serverURL) {
        this.threadID = threadID;
        this.serverURL = serverURL;
    }

    public long threadID() {
        return threadID;
    }

    public String serverURL() {
        return serverURL;
    }

    public long requestedDate() {
        return requestedDate;
    }

    public Collection<Thread> dependentThreads() {
        return dependentThreads;
    }

    public void addDependentThread(Thread thread) {
        dependentThreads.add(thread);
    }
}
