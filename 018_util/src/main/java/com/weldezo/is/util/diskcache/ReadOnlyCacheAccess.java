/*
 * Wraps one cache file whose contents are read and deserialized once, at construction, and then
 * served from memory. Reads return the loaded payload and the file's current length, while every
 * write-style method throws UnsupportedOperationException.
 */
package com.weldezo.is.util.diskcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

public class ReadOnlyCacheAccess implements CacheAccess {
  private final File file;
  private final Object payload;

  public ReadOnlyCacheAccess(File file) throws CacheException {
    this.file = file;
    // The assert runs only with assertions enabled; otherwise a missing file shows up as a
    // CacheException when loadFile fails to open it.
    assert file.exists();
    payload = loadFile(file);
  }

  /**
   * loadFile never returns null, so every instance that was constructed reports a hit.
   */
  public boolean isCacheHit() {
    return payload != null;
  }

  public Object getPayload() throws CacheException {
    return payload;
  }

  public long getLruRef() throws CacheException {
    return -1;
  }

  public void setLruRef(long lruRef) {
    throw new UnsupportedOperationException("com.weldezo.is.util.diskcache.ReadOnlyCacheAccess.setLruRef(...)");
  }

  public void setPayload(Object payload) throws CacheException {
    throw new UnsupportedOperationException("com.weldezo.is.util.diskcache.ReadOnlyCacheAccess.setPayload(...)");
  }

  public void setLastModified(long time) throws CacheException {
    throw new UnsupportedOperationException("com.weldezo.is.util.diskcache.ReadOnlyCacheAccess.setLastValidated(...)");
  }

  public long getLastModified() {
    throw new UnsupportedOperationException("com.weldezo.is.util.diskcache.ReadOnlyCacheAccess.getLastValidated(...)");
  }

  public void clear() throws CacheException {
    throw new UnsupportedOperationException("com.weldezo.is.util.diskcache.ReadOnlyCacheAccess.reset(...)");
  }

  public void dispose() {
  }

  /**
   * Reads the length from disk on each call rather than from the loaded payload.
   */
  public long getSize() {
    return file.length();
  }

  private static Object loadFile(File file) throws CacheException {
    try {
      final FileInputStream fileIn = new FileInputStream(file);
      final ObjectInputStream in;
      try {
        in = new ObjectInputStream(fileIn);
      }
      catch (IOException ex) {
        // If the object stream header cannot be read, the raw file stream is closed here, because
        // no ObjectInputStream exists yet to close it.
        IOUtils.closeQuietly(fileIn);
        throw ex;
      }
      try {
        // skip the stored checksum
        in.readLong();
        try {
          Object payload = in.readObject();
          // A stored null counts as a storage error and is not treated as a miss.
          if (payload == null) {
            throw new CacheException(CacheException.STORAGE_ERROR, "payload == null in " + file, null);
          }
          return payload;
        }
        catch (ClassNotFoundException ex) {
          throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(file), ex);
        }
      }
      finally {
        // Closing the object stream also closes the file stream underneath it.
        in.close();
      }
    }
    catch (IOException ex) {
      throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(file), ex);
    }
  }
}
