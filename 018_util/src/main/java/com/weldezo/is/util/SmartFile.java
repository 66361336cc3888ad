/*
 * A File that counts how many live SmartFile objects name the same path, in a static registry
 * keyed by File equality. Every constructor calls grab to add one to the count. delete lowers the
 * count and removes the physical file only when the count reaches zero; until then it returns true
 * without touching the disk. Both operations lock the registry, so concurrent instances share one
 * consistent count.
 */
package com.weldezo.is.util;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * File that holds reference counts and delete a physical file if it is not used by any SmartFile comparable with it.
 */
public final class SmartFile extends File {

    /**
     * Keyed through File.equals and hashCode, so separate SmartFile objects with the same pathname
     * share one counter.
     */
    private static final Map<SmartFile, RefCounter> REGISTRY = new HashMap<SmartFile, RefCounter>();

    public SmartFile(String pathname) {
        super(pathname);
        grab();
    }

    public SmartFile(String parent, String child) {
        super(parent, child);
        grab();
    }

    public SmartFile(File parent, String child) {
        super(parent, child);
        grab();
    }

    public SmartFile(URI uri) {
        super(uri);
        grab();
    }

    @Override
    public boolean delete() {
        // Each delete call drops one reference; the registry entry and the disk file go only with
        // the last one.
        synchronized (REGISTRY) {
            RefCounter refCount = REGISTRY.get(this);
            refCount.drop();
            if (refCount.isZero()) {
                REGISTRY.remove(this);
                return super.delete();
            }
            else
                return true;
        }
    }

    public void grab() {
        synchronized (REGISTRY) {
            // A new path starts its counter at 1, and an already registered path is incremented.
            RefCounter refCount = REGISTRY.get(this);
            if (refCount != null)
                refCount.grab();
            else {
                RefCounter fresh = new RefCounter();
                REGISTRY.put(this, fresh);
            }
        }
    }

    private static class RefCounter {

        private int count = 1;

        void grab() {
            assert count > 0;
            count ++;
        }

        void drop() {
            assert count > 0;
            count --;
        }

        boolean isZero() {
            assert count >= 0;
            return count == 0;
        }
    }
}
