package com.weldezo.is.ir.provider.defs;

/**
 * The caching facts of an image rendering response: its time to live in milliseconds (-1 for
 * none), whether clients validate it by its last-modified time, and that time.
 */
public class ResponseTimes {
  private final long timeToLive;
  private final boolean useLastModified;
  private final long lastModified;

  public ResponseTimes(long timeToLive, boolean useLastModified, long lastModified) {
    this.timeToLive = timeToLive;
    this.useLastModified = useLastModified;
    this.lastModified = lastModified;
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  public boolean getUseLastModified() {
    return useLastModified;
  }

  public long getLastModified() {
    return lastModified;
  }
}
