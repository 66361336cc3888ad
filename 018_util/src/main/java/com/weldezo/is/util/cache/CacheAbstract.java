package com.weldezo.is.util.cache;

import com.weldezo.is.util.diskcache.CacheException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the caches over a CacheStore. lookup gives the key's CacheEntry, held by one thread at a
 * time; the store keeps the payloads, evictionList orders the stored keys from least to most
 * recently used, and the size is the sum of the stored payloads' sizes. Subclasses evict in
 * adjustSize, which runs after the payloads grew.
 */
public abstract class CacheAbstract {
  private final CacheStore store;

  /**
   * Entries some thread holds or waits for.
   */
  private final Map<Object, CacheEntry> entries = new HashMap<Object, CacheEntry>();

  final EvictionList evictionList = new EvictionList();

  private long size;

  private volatile boolean disposed;

  protected CacheAbstract(@NotNull CacheStore store) {
    this.store = store;
  }

  /**
   * Waits until no other thread holds the key's entry. The caller must release it.
   */
  @NotNull
  public synchronized CacheAccess lookup(@NotNull Object key) {
    CacheEntry entry = entries.get(key);
    if (entry == null) {
      entry = new CacheEntry(key, this, store);
      entries.put(key, entry);
    }
    entry.grab();
    return entry;
  }

  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }

  protected synchronized long getSizeInternal() {
    return size;
  }

  abstract void adjustSize();

  void loadEntry(@NotNull CacheEntry entry) throws CacheException {
    final Cacheable payload = store.load(entry.key());
    if (payload != null) {
      entry.initPayload(payload);
      synchronized (this) {
        entry.initIndex(evictionList.indexOf(entry.key()));
      }
    }
  }

  void addEntry(@NotNull CacheEntry entry) throws CacheException {
    store.save(entry.key(), entry.payload());
    synchronized (this) {
      entry.initIndex(evictionList.add(entry.key()));
      size += entry.deltaSize();
    }
    entry.resetInitialSize();
  }

  void saveEntry(@NotNull CacheEntry entry) throws CacheException {
    store.save(entry.key(), entry.payload());
    synchronized (this) {
      size += entry.deltaSize();
    }
    entry.resetInitialSize();
  }

  void removeEntry(@NotNull CacheEntry entry) throws CacheException {
    store.remove(entry.key());
    synchronized (this) {
      evictionList.remove(entry.index());
      size += entry.deltaSize();
    }
    entry.clear();
  }

  /**
   * Called with this object's monitor held, once no thread holds or waits for the entry.
   */
  void dropEntry(@NotNull CacheEntry entry) {
    entries.remove(entry.key());
  }

  /**
   * The stored keys by index, least recently touched first.
   */
  final class EvictionList {
    private final Map<Integer, Object> keys = new LinkedHashMap<Integer, Object>(16, 0.75f, true);
    private final Map<Object, Integer> indexes = new HashMap<Object, Integer>();
    private int nextIndex;

    void touch(int index) {
      synchronized (CacheAbstract.this) {
        keys.get(index);
      }
    }

    @NotNull
    Object getEvictionCandidate() {
      synchronized (CacheAbstract.this) {
        return keys.values().iterator().next();
      }
    }

    private int add(@NotNull Object key) {
      final int index = nextIndex;
      nextIndex = (nextIndex + 1) & Integer.MAX_VALUE;
      keys.put(index, key);
      indexes.put(key, index);
      return index;
    }

    private int indexOf(@NotNull Object key) {
      return indexes.get(key);
    }

    private void remove(int index) {
      indexes.remove(keys.remove(index));
    }
  }
}
