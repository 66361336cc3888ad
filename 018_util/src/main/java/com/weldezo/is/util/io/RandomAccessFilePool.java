/*
 * Keeps one read-write RandomAccessFile open per file and lends it out under a per-file
 * ReentrantLock, so repeated opens reuse the descriptor. open() takes the file's lock, then reuses
 * or creates the pooled handle and returns it still locked. The caller's close() stamps the
 * release time and unlocks without closing the descriptor. cleanup() closes and forgets handles
 * idle past timeout whose lock it can take at once; it runs whenever a new lock is created, and
 * dispose() or the JVM shutdown hook run it with timeout -1. delete() closes the cached handle,
 * deletes the file and retires its lock.
 */
package com.weldezo.is.util.io;

import com.weldezo.is.util.collections.CollectionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RandomAccessFilePool {
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(RandomAccessFilePool.class.getName());

    /**
     * Idle milliseconds a released handle is kept; -1 makes any released handle eligible at the
     * next cleanup.
     */
    private volatile long timeout = 3000; // IDLE millis
    /**
     * Compound steps on cache and locks run inside the monitor of locks, and a file's entry and
     * its lock are removed together.
     */
    private final Map<File, PooledRandomAccessFile> cache = Collections.synchronizedMap(new HashMap<File, PooledRandomAccessFile>());
    private final Map<File, Lock> locks = Collections.synchronizedMap(new HashMap<File, Lock>());

    private final Thread shutdownHook = new Thread(new Runnable() {
        public void run() {
            timeout = -1L;
            cleanup();
        }
    }, "shutdown-" + getClass().getName());

    public RandomAccessFilePool() {
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    @NotNull
    public RandomAccessFile open(@NotNull File file) throws FileNotFoundException {
        // The lock stays held after return until the caller calls close(); only a failure releases
        // it here.
        Lock lock = lock(file);
        try {
            PooledRandomAccessFile result = cache.get(file);
            if (result == null) {
                result = new PooledRandomAccessFile(file, lock);
                cache.put(file, result);
            }
            else {
                // A pooled handle keeps the lock it was created with, and lock() returns only the
                // currently mapped lock, so the two must match.
                assert result.lock == lock;
                result.open();
            }
            return result;
        }
        catch (Throwable e) {
            // Released here because the caller receives no handle to close.
            lock.unlock();

            // making the compiler happy.
            throw error(e);
        }
    }

    public void delete(@NotNull File file) throws IOException {
        Lock lock = lock(file);

        try {
            PooledRandomAccessFile result = cache.remove(file);
            if (result != null) {
                result.reallyClose();
            }

            FileUtils.forceDelete(file);
        }
        finally {
            // Unmapping the lock makes threads blocked on it in lock() see a different mapping,
            // unlock and retry with a fresh lock.
            synchronized (locks) {
                Lock removed = locks.remove(file);
                assert removed == lock : removed + ", " + lock;
            }

            lock.unlock();
        }
    }

    @NotNull
    private Lock lock(File file){
        // The lock is acquired outside the monitor so a long hold on one file doesn't block
        // others. The mapping is then rechecked because cleanup or delete may have retired this
        // lock meanwhile.
        while (true) {
            Lock result;
            synchronized (locks) {
                result = locks.get(file);
                if (result == null) {
                    // Every newly created lock first triggers a sweep of idle handles of all
                    // files.
                    cleanup();
                    result = new ReentrantLock();
                    locks.put(file, result);
                }
            }
            result.lock();
            synchronized (locks) {
                if (locks.get(file) == result) {
                    return result;
                }
            }
            result.unlock();
        }
    }

    public void cleanup() {
        Set<File> files;
        synchronized (locks){
            // A snapshot lets each file be checked separately without holding the monitor while
            // descriptors are closed.
            files = CollectionUtil.copy(locks.keySet());
        }

        long time = System.currentTimeMillis();
        for(File file : files){
            cleanupFile(file, time);
        }
    }

    private void cleanupFile(@NotNull File file, long time){
        PooledRandomAccessFile accessor = removeIfUnused(file, time);
        if (accessor != null){
            try {
                accessor.reallyClose();
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to close file: " + accessor.file, e);
            }
        }
    }

    @Nullable
    private PooledRandomAccessFile removeIfUnused(File file, long time) {
        synchronized (locks) {
            Lock lock = locks.get(file);
            if (lock != null) { // it may removed already.
                if (lock.tryLock()) {
                    try {
                        PooledRandomAccessFile accessor = cache.get(file);
                        if (accessor != null){
                            if (time - accessor.lastUsed > timeout){
                                locks.remove(file);
                                cache.remove(file);
                                return accessor;
                            }
                        }// else, it could be removed already.
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns a FileNotFoundException for the caller to throw, rethrows Error and RuntimeException
     * directly, and wraps any other Throwable in AssertionError.
     */
    private static FileNotFoundException error(Throwable e) {
        if (e instanceof FileNotFoundException) {
            return (FileNotFoundException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new AssertionError(e);
    }

    public void dispose(){
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        timeout = -1L;
        cleanup();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private static class PooledRandomAccessFile extends RandomAccessFile {
        @NotNull
        private final File file;
        @NotNull
        private final Lock lock;
        /**
         * Long.MAX_VALUE while lent out, otherwise the millisecond time of the last close().
         */
        private volatile long lastUsed;

        private PooledRandomAccessFile(File file, Lock lock) throws FileNotFoundException {
            super(file, "rw");
            LOGGER.log(Level.FINER, "Creating: " + file);
            this.file = file;
            this.lock = lock;

            lastUsed = Long.MAX_VALUE;
        }

        private void open() throws IOException {
            LOGGER.log(Level.FINER, "Reusing: " + file);
            lastUsed = Long.MAX_VALUE;
            super.seek(0);
        }

        @Override
        public void close() throws IOException {
            lastUsed = System.currentTimeMillis();
            lock.unlock();
        }

        private void reallyClose() throws IOException {
            LOGGER.log(Level.FINER, "Closing: " + file);
            super.close();
        }
    }
}
