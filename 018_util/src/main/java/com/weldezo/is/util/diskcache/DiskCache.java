/*
 * Stores cache entries as files under a root directory, one per key, in up to four directory
 * levels derived from the key's base-16 digest. Keys are kept in lruMap, which is re-inserted on
 * every access, and bytes in size; LruEntryAccess updates both when payloads are written, cleared
 * or disposed. compactCache evicts entries chosen by getLru until both limits hold. The
 * accessFactory monitor guards lruMap, compactLock serialises evictions and the instance monitor
 * serialises limit changes. Startup checks a version file, then restores state from the status
 * file written by dispose or rescans the directories.
 */
package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.collections.LinearOpenAddressingHashListBig;
import com.weldezo.is.util.collections.SetWithSettableCapacity;
import com.weldezo.is.util.concurrent.ConcurrencyLimitingExecutor;
import com.weldezo.is.util.text.ParamAccess;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.access.PropertiesAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiskCache implements Cache {
  /**
   * Directories per level: each level uses one base-256 digit of the hash, or two hex characters
   * of the digest.
   */
  private static final int NUM_DIRECTORIES = 256;

  private static final String PROP_MINOR_VERSION = "version.minor";
  private static final String PROP_MAJOR_VERSION = "version.major";

  /**
   * A stored cache is kept only if its major version equals MAJOR_VERSION and its minor version is
   * not above MINOR_VERSION.
   */
  private static final int MINOR_VERSION = 0;
  private static final int MAJOR_VERSION = 6;

  private static final String VERSION_FILE_NAME = "version";
  private static final String STATUS_FILE_NAME = "status";
  private static final float LOAD_FACTOR = 0.75f;

  private final File root;
  private final int directoryLevels;
  /**
   * These limits are not final because setSizeLimit and setMaxEntries change them, and
   * compactCache reads them again on every pass.
   */
  private long maxSize;
  private int maxEntries;
  private final boolean useHashCode;
  private final boolean cacheRawData;

  /**
   * Keys of all known entries, including open accesses whose file is not yet written. getLru walks
   * this set from the start, and createCacheAccess re-inserts a key on each access.
   */
  private SetWithSettableCapacity<CacheKey> lruMap = null;
  private final Object compactLock = new Object();
  /**
   * Total bytes of cached files, changed through LruEntryAccess and by the status load or
   * directory scan, and saved next to lruMap.
   */
  private long size = 0;

  private static final Logger LOGGER = Logger.getLogger(DiskCache.class.getName());

  private final CacheAccessFactory accessFactory;

  /**
   * Constructs the Cache object. The maxSize is a hint. The cache might exceed maxSize for a short period of time while writing out objects
   * <p/>
   * Constructor uses a simple concurrency throttling implementation.
   *
   * @param root       root of the cache hierarchy
   * @param maxSize    maximum size of the cache
   * @param maxEntries maximum number of files in the cache
   * @throws CacheException error constructing cache
   */
  public DiskCache(@NotNull File root, long maxSize, int maxEntries) throws CacheException {
    // Defaults: one directory level, hash-code directory names, and the key digest stored with
    // each payload.
    this(root, maxSize, maxEntries, 1, true, false,
         new ConcurrencyLimitingExecutor("cache wait throttler", Integer.MAX_VALUE));
  }

  /**
   * @param root            root of the cache hierarchy
   * @param maxSize         maximum size of the cache
   * @param maxEntries      maximum number of files in the cache
   * @param waitThrottler   executor with finite number of threads to use to throttle waiting on disk cache access
   * @throws CacheException error constructing cache
   */
  public DiskCache(@NotNull File root, long maxSize, int maxEntries, @NotNull ConcurrencyLimitingExecutor waitThrottler)
    throws CacheException
  {
    this(root, maxSize, maxEntries, 1, true, false, waitThrottler);
  }

  /**
   * Constructor uses a simple concurrency throttling implementation.
   *
   * @param root            root of the cache hierarchy
   * @param maxSize         maximum size of the cache
   * @param maxEntries      maximum number of files in the cache
   * @param directoryLevels number of directory levels to use
   * @param useHashCode     directory caching. When true use the file name hash code to determine the directory, otherwise use the first file name characters
   * @param cacheRawData    raw data caching. When true write out the data without modification when set, otherwise include the key digest with the payload
   * @param waitThrottler   executor with finite number of threads to use to throttle waiting on disk cache access
   * @throws CacheException error constructing cache
   */
  public DiskCache(@NotNull File root, long maxSize, int maxEntries, int directoryLevels, boolean useHashCode, boolean cacheRawData,
                   @NotNull ConcurrencyLimitingExecutor waitThrottler)
    throws CacheException
  {
    // Levels outside 1 to 4 are rejected before any field is set or the disk is touched.
    if (directoryLevels <= 0 || directoryLevels > 4)
      throw new IllegalArgumentException("number of directory levels must be positive and no bigger than 4");

    // The factory's createCacheAccess hook goes to DiskCache.createCacheAccess, which records the
    // key in lruMap and builds an LruEntryAccess.
    this.accessFactory = new CacheAccessFactory(waitThrottler) {
      @Override
      protected CacheAccess createCacheAccess(CacheKey key) {
        return DiskCache.this.createCacheAccess(key);
      }
    };

    this.root = root;
    this.maxSize = maxSize;
    this.maxEntries = maxEntries;
    this.directoryLevels = directoryLevels;
    this.useHashCode = useHashCode;
    this.cacheRawData = cacheRawData;
    try {
      // loadCache fills lruMap from the status file, from a directory scan or with a new empty
      // set. The capacity is then set from the current maxEntries and auto-growth is turned off,
      // so capacity changes only through setCapacity.
      loadCache();
      lruMap.setCapacity(Capacity(maxEntries));
      ((LinearOpenAddressingHashListBig) lruMap).setAutoGrow(false);
    }
    catch (IOException e) {
      throw new CacheException(CacheException.STORAGE_ERROR, "Failed to load cache", e);
    }
  }

  @Override
  public CacheAccess lookup(CacheKey key) throws CacheException {
    final CacheAccess result;
    synchronized (accessFactory) {
      // Passing false asks for an access without skipping entries in use, and the assertion
      // records that a non-null result is expected.
      result = accessFactory.getEntryAccess(key, false);
      assert result != null;
    }
    return result;
  }

  @Override
  @Nullable
  public CacheAccess lookupSkipInUse(CacheKey key) throws CacheException {
    final CacheAccess entryAccess;
    synchronized (accessFactory) {
      // Passing true may yield null for a key already in use. getLru uses the same mode to find
      // entries it can evict.
      entryAccess = accessFactory.getEntryAccess(key, true);
    }
    return entryAccess;
  }

  public File getRoot() {
    return root;
  }

  @Override
  public synchronized void setSizeLimit(final long maxSize) throws CacheException {
    if (this.maxSize == maxSize)
      return;
    final long oldMaxSize = this.maxSize;
    this.maxSize = maxSize;
    try {
      // A lower limit takes effect through immediate eviction. If eviction cannot reach it, the
      // old limit is restored, but entries already evicted stay gone.
      compactCache();
    }
    catch (CacheException e) {
      this.maxSize = oldMaxSize;
      throw e;
    }
  }

  @Override
  public synchronized void setMaxEntries(int maxEntries) throws CacheException {
    if (this.maxEntries == maxEntries)
      return;

    final int oldMaxEntries = this.maxEntries;
    this.maxEntries = maxEntries;
    // Capacity is ordered so it never drops below the count: it is raised before compaction when
    // growing and lowered only after compaction when shrinking. With 100 stored keys and a new
    // limit of 50, 50 keys are evicted and the capacity becomes 60.
    final int capacity = Capacity(maxEntries);

    if (maxEntries > oldMaxEntries)
      synchronized (accessFactory) {
        lruMap.setCapacity(capacity);
      }

    try {
      compactCache();
    }
    catch (CacheException e) {
      this.maxEntries = oldMaxEntries;
      throw e;
    }

    if (maxEntries < oldMaxEntries)
      synchronized (accessFactory) {
        lruMap.setCapacity(capacity);
      }
  }

  @Override
  public long getSizeLimit() {
    return maxSize;
  }

  @Override
  public int getMaxEntries() {
    return maxEntries;
  }

  @Override
  public long getCount() {
    // The count includes keys of open accesses whose file has not been written yet.
    return lruMap.size();
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public void dispose() {
    synchronized (accessFactory) {
      accessFactory.dispose();
    }

    try {
      // A failed status write is only logged. On the next start a missing or unreadable status
      // file leads to a full directory rescan.
      saveStatus();
    }
    catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to save cache status: ", e);
    }
  }

  @Override
  public Map<String, Object> getStatisticsProps() {
    // Values are stored as strings, not numbers.
    Map<String, Object> props = new HashMap<String, Object>();
    final long count = getCount();
    final long size = getSize();
    final long sizeLimit = getSizeLimit();
    final int numEntriesLimit = getMaxEntries();
    props.put("cache.count", String.valueOf(count));
    props.put("cache.size", String.valueOf(size));
    props.put("cache.maxSize", String.valueOf(sizeLimit));
    props.put("cache.maxEntries", String.valueOf(numEntriesLimit));
    return props;
  }

  private CacheAccess createCacheAccess(CacheKey key) {
    // Removing the key before adding it re-inserts an existing key, so each access changes its
    // position in the order that getLru walks.
    lruMap.remove(key);
    lruMap.add(key);
    return new LruEntryAccess(key, cacheRawData);
  }

  /**
   * Access to one cache file that keeps DiskCache.size in step with the file. Unless raw data is
   * cached, it stores the key digest with the payload so that a file holding another key's data
   * can be detected.
   */
  private class LruEntryAccess extends DiskCacheAccess {
    private final CacheKey key;

    LruEntryAccess(@NotNull CacheKey key, boolean cacheRawData) {
      super(fileFromKey(key), cacheRawData);
      this.key = key;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void setPayload(Object payload) throws CacheException {
      assert getSize() >= 0;
      // The previous bytes of the entry are subtracted first, so an overwrite counts only the new
      // size.
      DiskCache.this.size -= getSize();
      if (cacheRawData)
        super.setPayload(payload);
      else
        super.setPayload(KeyValuePair.keyValuePair(key.getDigest(), payload));
      // A payload larger than the whole size limit is dropped at once instead of evicting
      // everything else: with maxSize 1000, a 1200-byte payload is written and then cleared. Its
      // bytes are not yet in size, so super.clear is used to avoid subtracting them twice.
      if (getSize() > maxSize) {
        LOGGER.log(Level.WARNING, "New entry size of {0} bytes exceeds cache size limit of {1} bytes. Entry {2} will not be cached", new Object[] { getSize(), maxSize, this });
        super.clear();
      }
      else if (maxEntries <= 0) {
        LOGGER.log(Level.WARNING, "Maximum number of cache entries is {0}. Entry {1} will not be cached", new Object[] { maxEntries, this });
        super.clear();
      }
      else {
        // Adding the bytes may exceed a limit, and compactCache then evicts other entries. If that
        // fails, the bytes are subtracted again and the file is cleared so size still matches
        // disk.
        DiskCache.this.size += getSize();
        try {
          compactCache();
          LOGGER.log(Level.FINEST, "Cache updated: {0}", this);
        }
        catch (CacheException e) {
          DiskCache.this.size -= getSize();
          super.clear();
          LOGGER.log(Level.WARNING, "Undersized cache. Unable to make space for entry: {0}", this);
        }
      }
    }

    @Override
    public Object getPayload() throws CacheException {
      if (cacheRawData) {
        return super.getPayload();
      }
      else {
        @SuppressWarnings({ "unchecked" })
        KeyValuePair<byte[], Object> tmp = (KeyValuePair<byte[], Object>) super.getPayload();
        byte[] key = tmp.getKey();
        // A digest mismatch means the file holds another key's payload. The entry is cleared
        // through the overriding clear, so its bytes leave size, before the error is thrown.
        if (Arrays.equals(this.key.getDigest(), key)) {
          return tmp.getValue();
        }
        else {
          clear();
          final String message = "Conflicting cache key detected, expected: " + ArrayUtil.toHexString(this.key.getDigest()) + " actual: " + ArrayUtil.toHexString(key);
          throw new CacheException(CacheException.STORAGE_ERROR, message, null);
        }
      }
    }

    @Override
    public void clear() throws CacheException {
      // Only a hit has bytes counted in size, so clearing a miss must subtract nothing.
      if (isCacheHit()) {
        assert getSize() >= 0;
        DiskCache.this.size -= getSize();
        super.clear();
      }
    }

    @Override
    public void dispose() {
      super.dispose();
      // A key whose access ends without data is dropped from lruMap, so misses do not occupy entry
      // slots or count toward maxEntries.
      if (!isCacheHit())
        removeEntry(key);
    }
  }

  private CacheAccess getLru() throws CacheException {
    // The factory lock keeps lruMap unchanged while it is iterated. The first key whose access can
    // be obtained in skip-in-use mode is the victim. If every key is in use, or there are none,
    // compaction fails with STORAGE_ERROR.
    synchronized (accessFactory) {
      for (final CacheKey key : lruMap) {
        final CacheAccess entry = accessFactory.getEntryAccess(key, true);
        if (entry != null) {
          return entry;
        }
      }
      throw new CacheException(CacheException.STORAGE_ERROR, "No more elements available for cleanup (undersized cache?) Current number of entries of " + getCount() + " and current size of " + getSize(), null);
    }
  }

  private void removeEntry(CacheKey key) {
    synchronized (accessFactory) {
      lruMap.remove(key);
    }
  }

  private void compactCache() throws CacheException {
    // Each pass evicts one entry and then checks both limits again, so a count of 102 with
    // maxEntries 100 takes two passes. clear subtracts the file's bytes, and the finally block
    // releases the access even if clear throws. LruEntryAccess.dispose then drops the key of an
    // entry that is no longer a hit, which lowers the count.
    while (size > maxSize || getCount() > maxEntries) {
      synchronized (compactLock) {
        CacheAccess entry = getLru();
        try {
          entry.clear();
        }
        finally {
          entry.dispose();
        }
      }
    }
  }

  @NotNull
  private File fileFromKey(@NotNull CacheKey key) {
    String fileName = key.getBase16Digest();
    File parent;
    if (useHashCode) {
      // Hash mode: each level takes the next base-256 digit of the name's hash as an unpadded hex
      // name, so hash 0x1234 with two levels gives root/34/12/<digest>.
      int hash = Math.abs(fileName.hashCode());
      parent = root;
      for (int i = 0; i < directoryLevels; ++i) {
        int dir = hash % NUM_DIRECTORIES;
        hash /= NUM_DIRECTORIES;
        final String dirName = Integer.toHexString(dir);
        parent = new File(parent, dirName);
      }
      return new File(parent, fileName);
    }
    else {
      // Prefix mode: each level takes the next two lower-case characters of the digest, so ab12cd…
      // with two levels gives root/ab/12/ab12cd…. The name must be longer than two characters per
      // level.
      fileName = fileName.toLowerCase();
      int numChars = 2;
      assert fileName.length() > numChars * directoryLevels;
      parent = root;
      for (int i = 0; i < directoryLevels; ++i) {
        String dirName = fileName.substring(i * numChars, (i + 1) * numChars);
        parent = new File(parent, dirName);
      }
      return new File(parent, fileName);
    }
  }

  @NotNull
  private static CacheKey keyFromFile(@NotNull File file) throws ParsingException {
    String fileName = file.getName();
    // The file name is parsed as a base-16 digest. A name that is not a digest raises
    // ParsingException, which the directory scan logs and skips.
    return DigestKey.createDigestKeyFromBase16Digest(fileName);
  }

  private void makeDirs() {
    // The whole tree is created up front with 256 directories per level, which gives 65,536 leaf
    // directories at two levels.
    root.mkdirs();
    makeSubDirs(root, 0);
  }

  /**
   * WARNING: recursive
   */
  private void makeSubDirs(File parent, int level) {
    if (level >= directoryLevels)
      return;

    int numHexDigits = Integer.toHexString(NUM_DIRECTORIES - 1).length();
    for (int i = 0; i < NUM_DIRECTORIES; i++) {
      String dirName = Integer.toHexString(i);
      if (!useHashCode) {
        // Prefix mode pads names to two hex digits ("0a") to match the two-character digest
        // prefixes. Hash mode keeps the unpadded toHexString form ("a") that fileFromKey produces.
        for (; dirName.length() < numHexDigits; dirName = '0' + dirName) {
          // empty loop
        }
      }

      File cacheDir = new File(parent, dirName);
      cacheDir.mkdir();
      makeSubDirs(cacheDir, level + 1);
    }
  }

  private void loadCache() throws CacheException, IOException {
    if (root.exists()) {
      // A compatible cache keeps its files and is compacted to the current limits, which may be
      // smaller than the saved ones. An incompatible cache is deleted and started empty.
      if (isRightVersion()) {
        LOGGER.fine("Matching cache version found");
        loadStatus();
        compactCache();
      }
      else {
        LOGGER.fine("Deleting incompatible cache");
        FileUtils.forceDelete(root);
        initCache();
      }
    }
    else
      initCache();
  }

  /**
   * Reads the version file and checks that the major version matches and the minor version is not newer than supported
   *
   * @return true if the version file holds a compatible version
   */
  private boolean isRightVersion() {
    File versionFile = new File(root, VERSION_FILE_NAME);
    if (versionFile.exists())
      try {
        ParamAccess params = new PropertiesAccess(versionFile.getAbsolutePath());

        int minorVersion = params.getAsInt(PROP_MINOR_VERSION);
        int majorVersion = params.getAsInt(PROP_MAJOR_VERSION);

        if (MAJOR_VERSION != majorVersion) {
          LOGGER.warning("Cache major version mismatch");
          return false;
        }
        // Older minor versions are accepted and newer ones refused, so a file with major 6 and
        // minor 1 is rejected.
        if (MINOR_VERSION < minorVersion) {
          LOGGER.warning("Cache minor version mismatch");
          return false;
        }
        return true;
      }
      catch (ParameterException e) {
        LOGGER.log(Level.SEVERE, "Cache version file corrupted: {0}", (Object) e);
        LOGGER.log(Level.FINER, "Reason: ", e);
      }
      catch (IOException e) {
        LOGGER.log(Level.SEVERE, "Failed to load cache version: {0}", (Object) e);
        LOGGER.log(Level.FINER, "Reason: ", e);
      }
    // A missing or unreadable version file counts as incompatible, and loadCache then deletes the
    // whole root.
    return false;
  }

  private void saveStatus() throws IOException {
    LOGGER.fine("Saving cache status...");
    File statusFile = new File(root, STATUS_FILE_NAME);
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(statusFile));
    try {
      // The key set is written before the byte total, and loadStatus reads them back in that
      // order.
      out.writeObject(lruMap);
      out.writeLong(size);
    }
    finally {
      IOUtils.closeQuietly(out);
    }
    LOGGER.fine("Cache status saved successfully");
  }

  private void loadStatus() {
    LOGGER.fine("Loading cache status...");
    // The directory tree is recreated before loading, so directories missing from disk exist
    // again.
    makeDirs();
    File statusFile = new File(root, STATUS_FILE_NAME);
    if (statusFile.exists())
      try {
        FileInputStream fileIn = new FileInputStream(statusFile);
        ObjectInputStream in = null;
        try {
          in = new ObjectInputStream(fileIn);
          @SuppressWarnings({ "unchecked" })
          SetWithSettableCapacity<CacheKey> _lruMap = (SetWithSettableCapacity<CacheKey>) in.readObject();
          this.lruMap = _lruMap;
          this.size = in.readLong();
        }
        finally {
          IOUtils.closeQuietly(in);
          IOUtils.closeQuietly(fileIn);
          // The status file is deleted once read, even when reading fails. A run that ends without
          // dispose then leaves no snapshot, and the next start rescans instead of loading old
          // counts.
          statusFile.delete();
        }
        LOGGER.fine("Cache status loaded successfully");
      }
      catch (ClassNotFoundException e) {
        LOGGER.warning("Cache status incompatible." + e.getMessage());
        restoreStatus();
      }
      catch (IOException e) {
        LOGGER.warning("Error reading cache status." + e.getMessage());
        restoreStatus();
      }
    else {
      LOGGER.warning("Cache status missing...");
      restoreStatus();
    }
  }

  private void initCache() throws CacheException {
    LOGGER.fine("Initializing cache...");
    // One buffer per ten million entries, with at least one: 25,000,000 entries give 3 buffers and
    // 0 entries give 1.
    final int nBuffers = maxEntries == 0 ? 1 : (int) Math.ceil((double) maxEntries / 10000000);
    lruMap = new LinearOpenAddressingHashListBig<CacheKey>(CacheKeySerializer.cacheKeySerializer(), Capacity(maxEntries), nBuffers, LOAD_FACTOR);

    makeDirs();
    Properties props = new Properties();
    props.setProperty(PROP_MINOR_VERSION, String.valueOf(MINOR_VERSION));
    props.setProperty(PROP_MAJOR_VERSION, String.valueOf(MAJOR_VERSION));
    File versionFile = new File(root, VERSION_FILE_NAME);
    try {
      OutputStream out = new FileOutputStream(versionFile);
      try {
        // This version file is what isRightVersion checks on the next start.
        props.store(out, "Copyright (c) 2008 Example Corp. All rights reserved");
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(versionFile), e);
    }
    LOGGER.fine("Cache initialized successfully");
  }

  private void restoreStatus() {
    LOGGER.info("Restoring cache status...");
    final int nBuffers = maxEntries == 0 ? 1 : (int) Math.ceil((double) maxEntries / 10000000);
    lruMap = new LinearOpenAddressingHashListBig<CacheKey>(CacheKeySerializer.cacheKeySerializer(), Capacity(maxEntries), nBuffers, LOAD_FACTOR);
    // Rebuilds from disk: each file in the leaf directories becomes a key, and its size is added
    // to the total.
    loadSubDirectory(root, 0);
    LOGGER.log(Level.INFO, "Cache status restored successfully");
  }

  /**
   * WARNING: recursive
   */
  private void loadSubDirectory(File parent, int level) {
    if (level < directoryLevels) {
      int progress = 0;
      int numHexDigits = Integer.toHexString(NUM_DIRECTORIES - 1).length();

      for (int i = 0; i < NUM_DIRECTORIES; i++) {
        String dirName = Integer.toHexString(i);
        if (!useHashCode) {
          for (; dirName.length() < numHexDigits; dirName = '0' + dirName) {
            // empty loop
          }
        }

        File cacheDir = new File(parent, dirName);
        loadSubDirectory(cacheDir, level + 1);
        // Progress is logged at the top level each time the percentage enters a new tens bracket.
        // At i = 26, 26*100/256 = 10, so the first message reports 10%.
        if (level == 0) {
          int perCentDone = (i * 100) / NUM_DIRECTORIES;
          if (perCentDone / 10 != progress / 10) {
            progress = perCentDone;
            LOGGER.log(Level.INFO, "Scanning cache entries " + perCentDone + "% done...");
          }
        }
      }
    }
    else {
      File[] files = parent.listFiles();
      for (File file : files) {
        try {
          CacheKey key = keyFromFile(file);
          CacheAccess entry = createCacheAccess(key);
          // createCacheAccess adds the key to lruMap, and the access supplies the file's byte
          // count.
          size += entry.getSize();
        }
        catch (ParsingException ex) {
          LOGGER.log(Level.WARNING, "Found bad cache entry " + file.toString(), ex);
        }
        // On interrupt the scan stops, and lruMap and size then cover only the files read so far.
        if (Thread.currentThread().isInterrupted())
          return;
      }
    }
  }

  private static int Capacity(int numEntries) {
    // Ten slots of headroom over the entry limit, so 1000 entries give capacity 1010.
    return numEntries + 10;
  }
}
