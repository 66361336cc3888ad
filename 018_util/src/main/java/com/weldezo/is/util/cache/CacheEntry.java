/*
 * Guards one cached key. A thread calls grab() to become the sole holder, reads or writes the
 * payload, and then calls release(); the payload is loaded lazily through the owner on first
 * access. Only the last outstanding reference decides whether the owner adds, removes or saves the
 * entry, after which the owner drops it and it is marked disposed. Size changes are reported as
 * the current payload size minus the size recorded at load.
 */
package com.weldezo.is.util.cache;

import com.weldezo.is.util.diskcache.CacheException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CacheEntry implements CacheAccess {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(CacheEntry.class.getName());

  private static final int NULL = -1;

  private final Object key;
  private final CacheAbstract owner;

  /**
   * Threads that have grabbed and not yet released; one of them is the holder.
   */
  private int refCount;

  @Nullable
  private Thread holder;

  private int index = NULL;

  /** might be <code>null</code> if there's no payload in the store */
  private Cacheable payload;

  private boolean loaded;

  /** computed when payload is loaded from the store */
  private int initialSize;

  private boolean dirty;

  private boolean disposed;

  private static final int TIMEOUT = 1000;

  CacheEntry(Object key, CacheAbstract manager, CacheStore store) {
    assert key != null;
    assert manager != null;
    assert store != null;
    this.key = key;
    this.owner = manager;
  }

  public boolean isCacheHit() throws CacheException {
    assert Thread.currentThread().equals(holder);
    load();
    return payload != null;
  }

  public Cacheable getPayload() throws CacheException {
    assert Thread.currentThread().equals(holder);
    load();
    return payload;
  }

  public void setPayload(@Nullable Cacheable payload) throws CacheException {
    assert Thread.currentThread().equals(holder);
    load(); // force load in case it's dropped off the eviction list
    dirty = true;
    this.payload = payload;
  }

  public void release() {
    try {
      releaseImpl();
    }
    catch (CacheException e) {
      LOGGER.log(Level.SEVERE, "Failed to release cache entry", e);
    }
  }

  private void releaseImpl() throws CacheException {
    assert Thread.currentThread().equals(holder);

    long deltaSize = deltaSize();

    try {
      // Example: an unindexed entry with a new payload goes to addEntry, an indexed entry whose
      // payload was set to null goes to removeEntry, and an indexed dirty entry is saved.
      if (refCount == 1 && (index != NULL || payload != null)) {
        // do not bother to auto-save an entry that's been never touched
        if (index == NULL) {
          owner.addEntry(this);
        }
        else if (payload == null) {
          owner.removeEntry(this);
        }
        else {
          if (dirty) {
            owner.saveEntry(this);
          }
        }
      }
    }
    finally {
      // Runs even if persisting threw, so waiting grab() calls are woken and the count is not left
      // raised.
      synchronized (owner) {
        refCount--;
        if (refCount==0) {
          owner.dropEntry(this);
          disposed = true;
        }
        else {
          holder = null;
          owner.notifyAll();
        }
      }
      // Measured before persisting, and only growth calls adjustSize; e.g. loaded at 100 and now
      // 150 gives 50.
      if (deltaSize > 0) {
        owner.adjustSize();
      }
    }
  }

  /**
   * Callers must hold the owner's monitor, since Object.wait requires it and releases it while
   * waiting; an interrupt undoes the count and surfaces as AssertionError.
   */
  void grab() {
    assert ! Thread.currentThread().equals(holder);
    refCount++;
    try {
      while (holder != null) {
        owner.wait(TIMEOUT);
      }
      holder = Thread.currentThread();
    }
    catch (InterruptedException e) {
      refCount--;
      throw new AssertionError(e);
    }
  }

  Object key() {
    assert Thread.currentThread().equals(holder);
    return key;
  }

  /** @return index in the eviction queue */
  int index() {
    assert Thread.currentThread().equals(holder);
    assert loaded;
    return index;
  }

  /**
   * This entry might be either brand-new or loaded from the store.
   * If it was loaded from the store, the size of the payload is given by [initialSize].
   */
  long deltaSize() {
    assert Thread.currentThread().equals(holder);
    assert loaded;
    // Example: loaded at 40 and now 55 gives 15; a cleared payload gives -40; a new entry starts
    // at 0.
    return payload != null ?
        payload.getSize() - initialSize :
        -initialSize;
  }

  Cacheable payload() {
    assert Thread.currentThread().equals(holder);
    assert loaded;
    return payload;
  }

  void initPayload(Cacheable payload) {
    assert Thread.currentThread().equals(holder);
    assert this.payload == null;
    assert payload != null;
    this.payload = payload;
    this.initialSize = payload.getSize();
  }

  void resetInitialSize() {
    this.initialSize = payload.getSize();
  }

  void initIndex(int index) {
    assert Thread.currentThread().equals(holder);
    assert this.index == NULL;
    assert index != NULL;
    this.index = index;
  }

  /**
   * Returns an indexed entry with a null payload to the unloaded state, so the next access goes
   * through loadEntry again.
   */
  void clear() {
    assert Thread.currentThread().equals(holder);
    assert payload == null;
    assert index != NULL;
    this.index = NULL;
    loaded = false;
    dirty = false;
    initialSize = 0;
  }

  private void load() throws CacheException {
    assert !disposed;
    if (!loaded) {
      assert !dirty;
      assert index == NULL;
      assert payload == null;
      owner.loadEntry(this);
      loaded = true;
    }
    // Indexed entries are touched in the eviction list on every access, not only on the first
    // load.
    if (index != NULL) {
      owner.evictionList.touch(index);
    }
  }
}
