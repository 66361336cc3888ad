package com.weldezo.is.util.diskcache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One cache entry as one file; a missing file is a miss. The file is a Java serialization stream
 * of a long checksum and then the payload (as ReadOnlyCacheAccess reads it); the checksum is the
 * CRC32 of the stream bytes after it. Raw data is a byte[] payload written as the file itself. The
 * entry's last-modified time is the file's.
 */
public class DiskCacheAccess implements CacheAccess {
  /**
   * Stream header (4 bytes) and block data header (2 bytes) come before the checksum.
   */
  private static final int CHECKSUM_OFFSET = 6;
  private static final int PAYLOAD_OFFSET = CHECKSUM_OFFSET + 8;

  private final File file;
  private final boolean cacheRawData;

  public DiskCacheAccess(@NotNull File file, boolean cacheRawData) {
    this.file = file;
    this.cacheRawData = cacheRawData;
  }

  public boolean isCacheHit() {
    return file.exists();
  }

  @Nullable
  public Object getPayload() throws CacheException {
    if (!isCacheHit())
      return null;
    try {
      final byte[] data = FileUtils.readFileToByteArray(file);
      if (cacheRawData)
        return data;
      if (data.length < PAYLOAD_OFFSET || ByteBuffer.wrap(data).getLong(CHECKSUM_OFFSET) != checksum(data))
        throw new CacheException(CacheException.STORAGE_ERROR, "Checksum mismatch in " + file, null);
      final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
      in.readLong();
      return in.readObject();
    }
    catch (IOException e) {
      throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(file), e);
    }
    catch (ClassNotFoundException e) {
      throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(file), e);
    }
  }

  public void setPayload(Object payload) throws CacheException {
    try {
      final byte[] data;
      if (cacheRawData)
        data = (byte[]) payload;
      else {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(buffer);
        out.writeLong(0);
        out.writeObject(payload);
        out.close();
        data = buffer.toByteArray();
        ByteBuffer.wrap(data).putLong(CHECKSUM_OFFSET, checksum(data));
      }
      FileUtils.writeByteArrayToFile(file, data);
    }
    catch (IOException e) {
      throw new CacheException(CacheException.STORAGE_ERROR, String.valueOf(file), e);
    }
  }

  public long getLastModified() {
    return file.lastModified();
  }

  /**
   * Ignored on a miss.
   */
  public void setLastModified(long time) throws CacheException {
    if (isCacheHit() && !file.setLastModified(time))
      throw new CacheException(CacheException.STORAGE_ERROR, "Failed to set the time of " + file, null);
  }

  public void clear() throws CacheException {
    if (file.exists() && !file.delete())
      throw new CacheException(CacheException.STORAGE_ERROR, "Failed to delete " + file, null);
  }

  public void dispose() {
  }

  public long getSize() {
    return file.length();
  }

  @Override
  public String toString() {
    return file.toString();
  }

  private static long checksum(@NotNull byte[] data) {
    final CRC32 crc = new CRC32();
    crc.update(data, PAYLOAD_OFFSET, data.length - PAYLOAD_OFFSET);
    return crc.getValue();
  }
}
