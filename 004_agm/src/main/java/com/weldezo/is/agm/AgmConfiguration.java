/*
 * Holds the runtime settings of this module and exposes them through the AgmConfigurationMBean
 * interface, so each value can be read and changed while the application runs. The constructor
 * fills every field once. After that, each getter takes the shared read lock and each setter takes
 * the shared write lock, so concurrent reads proceed together while a write excludes every other
 * access. Some values are normalised on the way in: the image server URL gains a trailing slash
 * and the four batch job paths lose one. Setters for thread counts and server age forward the new
 * value to static methods of AgmConnectionManager, and the two raw cleanup setters forward theirs
 * to Spring beans; every other setter only stores the value.
 */
package com.weldezo.is.agm;

import com.weldezo.is.agm.server.AgmConnectionManager;
import com.weldezo.is.mbeans.ps.AgmConfigurationMBean;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.timer.ScheduledTimerTask;
import org.springframework.web.context.ContextLoader;

public class AgmConfiguration implements AgmConfigurationMBean {

  /**
   * One lock guards every field. Readers of different settings share it, and any single setter
   * blocks all getters, not only the getter for its own field. Setters that forward to
   * AgmConnectionManager or to Spring beans make that call while still holding the write lock, so
   * readers wait until the forwarded call returns.
   */
  @NotNull
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Holds one or more locations separated by commas. getFxgFilesPaths splits it on each read, so
   * the raw string is what the constructor and setFxgFilesPath store.
   */
  @NotNull
  private String fxgFilesPath;
  @NotNull
  private String host;
  @NotNull
  private String startPort;
  @NotNull
  private String command;
  @NotNull
  private String imageServerSaveDirectory;
  /**
   * Always ends with "/" once set, because both the constructor and setImageServerURL pass the
   * value through FixURL. Callers can append a relative name without adding a separator.
   */
  @NotNull
  private String imageServerURL;
  private boolean allowFxgPost;
  /**
   * The unsuffixed thread limits here and in the batch job group are mirrored into the FXG2 pool
   * settings of AgmConnectionManager when changed through their setters.
   */
  private int maxIdleThreads;
  private int maxActiveThreads;
  private int responseTimeout;
  /**
   * Both raw cleanup values are long, unlike the other numeric settings. Their setters push the
   * new value into Spring beans, but the constructor only stores them.
   */
  private long rawCleanupInterval;
  private long maxRawAge;
  private int maxServerMemory;
  /**
   * The four batch job location fields are stored without a trailing slash, so callers are
   * expected to add their own separator before appending a name.
   */
  @NotNull
  private String batchJobBaseTempFolderPath;
  @NotNull
  private String batchJobBaseFinalOutputFolderPath;
  @NotNull
  private String batchJobBaseFinalOutputURLPath;
  @NotNull
  private String batchJobStatusFilesFolderPath;
  private int batchJobMaxActiveThreads;
  private int batchJobMaxIdleThreads;
  private int batchJobMaxActiveJobs;
  private int batchJobTimeOutForAnAsset;
  private int batchJobTimeOutForMergeRequest;
  private int batchJobNumberOfTriesForAnAsset;
  private int batchJobTimeAfterWhichRecoveryCanInitiate;
  private int batchJobTimeBetweenRecoveryInitiateAndStart;
  private int batchJobAllowInternalCommands;
  private String bitmapTileSize;
  private boolean useRawFilesForBitmaps;
  /**
   * The settings ending in Fxg1 parallel the unsuffixed ones; their thread limit setters forward
   * to the FXG1 methods of AgmConnectionManager instead of the FXG2 ones.
   */
  @NotNull
  private String startPortForFxg1;
  @NotNull
  private String commandForFxg1;
  private int maxIdleThreadsForFxg1;
  private int maxActiveThreadsForFxg1;
  private int batchJobMaxActiveThreadsForFxg1;
  private int batchJobMaxIdleThreadsForFxg1;
  private boolean enableMultithreadedBitmaps;
  private int batchJobLockTimeout;
  private boolean enableMaxServerAge;
  private int maxServerAge;
  private boolean enabled;
  private int fxgReadBufferSize;


  /**
   * Assigns every field directly, without taking the lock and without forwarding anything to
   * AgmConnectionManager or Spring beans. Values given here therefore reach those components only
   * if something else reads them from this object. A null URL or batch job path makes FixURL or
   * RemoveTrailingSlash throw NullPointerException from endsWith; the other string arguments are
   * stored as given.
   */
  public AgmConfiguration(
      @NotNull String host,
      @NotNull String startPort,
      @NotNull String command, @NotNull String fxgFilesPath,
      int maxIdleThreads,
      int maxActiveThreads,
      @NotNull String imageServerURL,
      boolean allowFxgPost,
      @NotNull String imageServerSaveDirectory,
      int responseTimeout,
      long rawCleanupInterval,
      long maxRawAge,
      int maxServerMemory,
      @NotNull String batchJobBaseTempFolderPath,
      @NotNull String batchJobBaseFinalOutputFolderPath,
      @NotNull String batchJobBaseFinalOutputURLPath,
      @NotNull String batchJobStatusFilesFolderPath,
      int batchJobMaxActiveThreads,
      int batchJobMaxIdleThreads,
      int batchJobMaxActiveJobs,
      int batchJobTimeOutForAnAsset,
      int batchJobTimeOutForMergeRequest,
      int batchJobNumberOfTriesForAnAsset,
      int batchJobTimeAfterWhichRecoveryCanInitiate,
      int batchJobTimeBetweenRecoveryInitiateAndStart,
      int batchJobAllowInternalCommands,
      @NotNull String bitmapTileSize,
      boolean useRawFilesForBitmaps,
      @NotNull String startPortForFxg1,
      @NotNull String commandForFxg1,
      int maxIdleThreadsForFxg1,
      int maxActiveThreadsForFxg1,
      int batchJobMaxActiveThreadsForFxg1,
      int batchJobMaxIdleThreadsForFxg1,
      boolean enableMultithreadedBitmaps,
      int batchJobLockTimeout,
      boolean enableMaxServerAge,
      int maxServerAge,
      boolean enabled,
      int fxgReadBufferSize

  ) {

    this.fxgFilesPath = fxgFilesPath;
    this.host = host;
    this.command = command;
    this.startPort = startPort;
    this.maxIdleThreads = maxIdleThreads;
    this.maxActiveThreads = maxActiveThreads;
    // For example "img" becomes "img/", while "img/" is kept unchanged.
    this.imageServerURL = FixURL(imageServerURL);
    this.allowFxgPost = allowFxgPost;
    this.imageServerSaveDirectory = imageServerSaveDirectory;
    this.responseTimeout = responseTimeout;
    this.rawCleanupInterval = rawCleanupInterval;
    this.maxRawAge = maxRawAge;
    this.maxServerMemory = maxServerMemory;
    // For example "/tmp/jobs/" becomes "/tmp/jobs". Only one slash is removed, so "/tmp/jobs//"
    // becomes "/tmp/jobs/".
    this.batchJobBaseTempFolderPath = RemoveTrailingSlash(batchJobBaseTempFolderPath);
    this.batchJobBaseFinalOutputFolderPath = RemoveTrailingSlash(batchJobBaseFinalOutputFolderPath);
    this.batchJobBaseFinalOutputURLPath = RemoveTrailingSlash(batchJobBaseFinalOutputURLPath);
    this.batchJobStatusFilesFolderPath = RemoveTrailingSlash(batchJobStatusFilesFolderPath);
    this.batchJobMaxActiveThreads = batchJobMaxActiveThreads;
    this.batchJobMaxIdleThreads = batchJobMaxIdleThreads;
    this.batchJobMaxActiveJobs = batchJobMaxActiveJobs;
    this.batchJobTimeOutForAnAsset = batchJobTimeOutForAnAsset;
    this.batchJobTimeOutForMergeRequest = batchJobTimeOutForMergeRequest;
    this.batchJobNumberOfTriesForAnAsset = batchJobNumberOfTriesForAnAsset;
    this.batchJobTimeAfterWhichRecoveryCanInitiate = batchJobTimeAfterWhichRecoveryCanInitiate;
    this.batchJobTimeBetweenRecoveryInitiateAndStart = batchJobTimeBetweenRecoveryInitiateAndStart;    
    this.batchJobAllowInternalCommands = batchJobAllowInternalCommands;
    this.bitmapTileSize = bitmapTileSize;
    this.useRawFilesForBitmaps = useRawFilesForBitmaps;
    this.startPortForFxg1 = startPortForFxg1;
    this.commandForFxg1 = commandForFxg1;
    this.maxIdleThreadsForFxg1 = maxIdleThreadsForFxg1;
    this.maxActiveThreadsForFxg1 = maxActiveThreadsForFxg1;
    this.batchJobMaxIdleThreadsForFxg1 = batchJobMaxIdleThreadsForFxg1;
   	this.batchJobMaxActiveThreadsForFxg1 = batchJobMaxActiveThreadsForFxg1;
    this.enableMultithreadedBitmaps = enableMultithreadedBitmaps;
    this.batchJobLockTimeout = batchJobLockTimeout;
    this.enableMaxServerAge = enableMaxServerAge;
    this.maxServerAge = maxServerAge;
    this.enabled = enabled;
    this.fxgReadBufferSize = fxgReadBufferSize;

  }

  /**
   * Appends a single "/" only when the value does not already end with one, so applying it twice
   * gives the same result as once. An empty string becomes "/".
   */
  private String FixURL(String url) {
    if (!url.endsWith("/")) {
      url = url + "/";
    }
    return url;
  }

  /**
   * Removes at most one trailing "/" by taking the substring up to the last character. A path of
   * just "/" becomes an empty string, and an empty string is returned unchanged.
   */
  private String RemoveTrailingSlash(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  @Override
  public void setAllowFxgPost(boolean allowFxgPost) {
    // The write lock is exclusive, so the assignment cannot interleave with any getter. The
    // finally block releases it even if the assignment or a forwarded call throws.
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.allowFxgPost = allowFxgPost;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public boolean getAllowFxgPost() {
    // A read lock may be held by many threads at once; it only waits while some setter holds the
    // write lock.
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return allowFxgPost;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setHost(@NotNull String host) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.host = host;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getHost() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return host;
    } finally {
      lock.unlock();
    }
  }

  @Override
  @NotNull
  public String getImageServerSaveDirectory() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return imageServerSaveDirectory;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setImageServerSaveDirectory(@NotNull String imageServerSaveDirectory) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.imageServerSaveDirectory = imageServerSaveDirectory;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getImageServerURL() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return imageServerURL;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setImageServerURL(@NotNull String imageServerURL) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Re-applies FixURL so the trailing slash rule also holds for values set at runtime, not
      // only for the constructor value.
      this.imageServerURL = FixURL(imageServerURL);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void setCommand(@NotNull String command) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.command = command;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getCommand() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return command;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setMaxIdleThreads(int maxIdleThreads) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxIdleThreads = maxIdleThreads;
      // Runs after the field is updated. If this call throws, the field keeps the new value and
      // the exception reaches the caller once the finally block has released the lock.
      AgmConnectionManager.setFXG2MaxIdleThreads(this.maxIdleThreads);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxIdleThreads() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return maxIdleThreads;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setResponseTimeout(int responseTimeout) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Only stored; nothing is forwarded, so code that uses the timeout must call
      // getResponseTimeout to see a change.
      this.responseTimeout = responseTimeout;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getResponseTimeout() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return responseTimeout;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setMaxActiveThreads(int maxActiveThreads) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxActiveThreads = maxActiveThreads;
      // Forwards the new limit to the FXG2 active thread setting while the write lock is still
      // held.
      AgmConnectionManager.setFXG2MaxActiveThreads(this.maxActiveThreads);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxActiveThreads() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return maxActiveThreads;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setStartPort(@NotNull String startPort) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.startPort = startPort;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getStartPort() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return startPort;
    } finally {
      lock.unlock();
    }
  }

  @Override
  @NotNull
  public String getFxgFilesPath() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      return fxgFilesPath;
    } finally {
      lock.unlock();
    }
  }

  @Override
  @NotNull
  public String[] getFxgFilesPaths() {
    final Lock lock = this.lock.readLock();
    lock.lock();
    try {
      // Returns a new array on every call and does not trim entries. For example "a,b" gives
      // ["a","b"], "a, b" gives ["a"," b"], and "a,b," gives ["a","b"] because String.split drops
      // trailing empty entries; an empty string gives a one-element array holding an empty string.
      return fxgFilesPath.split(",");
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setFxgFilesPath(@NotNull String filesPath) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Stores the string unchanged; splitting happens only when getFxgFilesPaths is read.
      fxgFilesPath = filesPath;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void setRawCleanupInterval(long rawCleanupInterval) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.rawCleanupInterval = rawCleanupInterval;
      // The current web application context is looked up on every call. If no bean named
      // "agmRawCleanupTimerTask" is defined, only the stored value changes. Both the task's delay
      // and its period are set.
      ApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
      if (ctx.containsBean("agmRawCleanupTimerTask")) {
        // The bean must be a ScheduledTimerTask, otherwise the cast throws ClassCastException.
        // That exception surfaces only after the field has already been updated.
        ScheduledTimerTask task = (ScheduledTimerTask)ctx.getBean("agmRawCleanupTimerTask");
        task.setDelay(rawCleanupInterval);
        task.setPeriod(rawCleanupInterval);
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public long getRawCleanupInterval() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return rawCleanupInterval;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setMaxRawAge(long maxRawAge) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxRawAge = maxRawAge;
      // Same lookup pattern as setRawCleanupInterval, but the bean is named "agmRawCleanup" and
      // must be an AgmRawCleanup. If no such bean exists, only the stored value changes.
      ApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
      if (ctx.containsBean("agmRawCleanup")) {
        ((AgmRawCleanup)ctx.getBean("agmRawCleanup")).setMaxRawAge(maxRawAge);
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public long getMaxRawAge() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return maxRawAge;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setMaxServerMemory(int maxServerMemory) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Only stored; no running component is notified here.
      this.maxServerMemory = maxServerMemory;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxServerMemory() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return maxServerMemory;
    } finally {
      lock.unlock();
    }
  }

  @Override
  @NotNull
  public String getBatchJobBaseTempFolderPath() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobBaseTempFolderPath;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobBaseTempFolderPath(@NotNull String batchJobBaseTempFolderPath) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Setters for the batch job locations apply RemoveTrailingSlash as the constructor does, so
      // a runtime update keeps the no-trailing-slash rule.
      this.batchJobBaseTempFolderPath = RemoveTrailingSlash(batchJobBaseTempFolderPath);
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  @NotNull
  public String getBatchJobBaseFinalOutputFolderPath() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobBaseFinalOutputFolderPath;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobBaseFinalOutputFolderPath(@NotNull String batchJobBaseFinalOutputFolderPath) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobBaseFinalOutputFolderPath = RemoveTrailingSlash(batchJobBaseFinalOutputFolderPath);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getBatchJobBaseFinalOutputURLPath() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobBaseFinalOutputURLPath;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobBaseFinalOutputURLPath(@NotNull String batchJobBaseFinalOutputURLPath) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobBaseFinalOutputURLPath = RemoveTrailingSlash(batchJobBaseFinalOutputURLPath);
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  @NotNull
  public String getBatchJobStatusFilesFolderPath() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobStatusFilesFolderPath;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobStatusFilesFolderPath(@NotNull String batchJobStatusFilesFolderPath) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobStatusFilesFolderPath = RemoveTrailingSlash(batchJobStatusFilesFolderPath);
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  public void setBatchJobMaxActiveThreads(int batchJobMaxActiveThreads) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobMaxActiveThreads = batchJobMaxActiveThreads;
      // Forwards to the FXG2 batch active thread setting of AgmConnectionManager.
      AgmConnectionManager.setFXG2BatchMaxActiveThreads(this.batchJobMaxActiveThreads);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobMaxActiveThreads() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobMaxActiveThreads;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public int getBatchJobMaxIdleThreads() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobMaxIdleThreads;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobMaxIdleThreads(int batchJobMaxIdleThreads) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobMaxIdleThreads = batchJobMaxIdleThreads;
      // Forwards to the FXG2 batch idle thread setting, the batch counterpart of
      // setMaxIdleThreads.
      AgmConnectionManager.setFXG2BatchMaxIdleThreads(this.batchJobMaxIdleThreads);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobMaxActiveJobs() { 
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobMaxActiveJobs;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobMaxActiveJobs(int batchJobMaxActiveJobs) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Only stored; any limit on concurrent jobs is applied by whichever code reads
      // getBatchJobMaxActiveJobs.
      this.batchJobMaxActiveJobs = batchJobMaxActiveJobs;
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  public int getBatchJobTimeOutForAnAsset() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobTimeOutForAnAsset;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobTimeOutForAnAsset(int batchJobTimeOutForAnAsset) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobTimeOutForAnAsset = batchJobTimeOutForAnAsset;
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  public int getBatchJobTimeOutForMergeRequest() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobTimeOutForMergeRequest;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobTimeOutForMergeRequest(int batchJobTimeOutForMergeRequest) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobTimeOutForMergeRequest = batchJobTimeOutForMergeRequest;
    } finally {
      writeLock.unlock();
    }
  }


  @Override
  public int getBatchJobNumberOfTriesForAnAsset() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobNumberOfTriesForAnAsset;
    } finally {
      lock.unlock();
    }
  }


  @Override
  public void setBatchJobNumberOfTriesForAnAsset(int batchJobNumberOfTriesForAnAsset) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobNumberOfTriesForAnAsset = batchJobNumberOfTriesForAnAsset;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobTimeAfterWhichRecoveryCanInitiate() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobTimeAfterWhichRecoveryCanInitiate;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobTimeAfterWhichRecoveryCanInitiate(int batchJobTimeAfterWhichRecoveryCanInitiate) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobTimeAfterWhichRecoveryCanInitiate = batchJobTimeAfterWhichRecoveryCanInitiate;
    } finally {
      writeLock.unlock();
    }
  }
  
  @Override
  public int getBatchJobTimeBetweenRecoveryInitiateAndStart() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobTimeBetweenRecoveryInitiateAndStart;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobTimeBetweenRecoveryInitiateAndStart(int batchJobTimeBetweenRecoveryInitiateAndStart) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobTimeBetweenRecoveryInitiateAndStart = batchJobTimeBetweenRecoveryInitiateAndStart;
    } finally {
      writeLock.unlock();
    }
  }  
  
  
  @Override
  public int getBatchJobAllowInternalCommands() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobAllowInternalCommands;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobAllowInternalCommands(int batchJobAllowInternalCommands) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Stored as an int, not a boolean, and kept exactly as given with no range check.
      this.batchJobAllowInternalCommands = batchJobAllowInternalCommands;
    } finally {
      writeLock.unlock();
    }
  }  
  
  
  @Override
  public void setBitmapTileSize(@NotNull String bitmapTileSize) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Stored as a string without parsing or validation; any format check happens where it is
      // read.
      this.bitmapTileSize = bitmapTileSize;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getBitmapTileSize() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return bitmapTileSize;
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public void setUseRawFilesForBitmaps(boolean useRawFilesForBitmaps) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.useRawFilesForBitmaps = useRawFilesForBitmaps;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public boolean getUseRawFilesForBitmaps() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return useRawFilesForBitmaps;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setStartPortForFxg1(@NotNull String startPortForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.startPortForFxg1 = startPortForFxg1;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getStartPortForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return startPortForFxg1;
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public void setCommandForFxg1(@NotNull String commandForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.commandForFxg1 = commandForFxg1;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  @NotNull
  public String getCommandForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return commandForFxg1;
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public void setMaxIdleThreadsForFxg1(int maxIdleThreadsForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxIdleThreadsForFxg1 = maxIdleThreadsForFxg1;
      // The FXG1 idle thread limit goes to the FXG1 method of AgmConnectionManager, keeping it
      // separate from the FXG2 limit set by setMaxIdleThreads.
      AgmConnectionManager.setFXG1MaxIdleThreads(this.maxIdleThreadsForFxg1);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxIdleThreadsForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return maxIdleThreadsForFxg1;
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public void setMaxActiveThreadsForFxg1(int maxActiveThreadsForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxActiveThreadsForFxg1 = maxActiveThreadsForFxg1;
      // Mirrors setMaxActiveThreads, but targets the FXG1 pool.
      AgmConnectionManager.setFXG1MaxActiveThreads(this.maxActiveThreadsForFxg1);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxActiveThreadsForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return maxActiveThreadsForFxg1;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobMaxActiveThreadsForFxg1(int batchJobMaxActiveThreadsForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobMaxActiveThreadsForFxg1 = batchJobMaxActiveThreadsForFxg1;
      // Mirrors setBatchJobMaxActiveThreads, but targets the FXG1 batch pool.
      AgmConnectionManager.setFXG1BatchMaxActiveThreads(this.batchJobMaxActiveThreadsForFxg1);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobMaxActiveThreadsForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobMaxActiveThreadsForFxg1;
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public void setBatchJobMaxIdleThreadsForFxg1(int batchJobMaxIdleThreadsForFxg1) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobMaxIdleThreadsForFxg1 = batchJobMaxIdleThreadsForFxg1;
      // Mirrors setBatchJobMaxIdleThreads, but targets the FXG1 batch pool.
      AgmConnectionManager.setFXG1BatchMaxIdleThreads(this.batchJobMaxIdleThreadsForFxg1);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobMaxIdleThreadsForFxg1() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobMaxIdleThreadsForFxg1;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setEnableMultithreadedBitmaps(boolean enable) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.enableMultithreadedBitmaps = enable;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public boolean getEnableMultithreadedBitmaps() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return enableMultithreadedBitmaps;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setBatchJobLockTimeout(int timeout) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.batchJobLockTimeout = timeout;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getBatchJobLockTimeout() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return batchJobLockTimeout;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setEnableMaxServerAge(boolean enable) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.enableMaxServerAge = enable;
      // The flag is forwarded on its own; changing it does not resend maxServerAge, which
      // AgmConnectionManager receives only through setMaxServerAge.
      AgmConnectionManager.setEnableMaxServerAge(enable);
    } finally {
      writeLock.unlock();
    }

  }

  @Override
  public boolean getEnableMaxServerAge() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return enableMaxServerAge;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setMaxServerAge(int age) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      this.maxServerAge = age;
      // Forwards the age value without a range check, whether or not enableMaxServerAge is
      // currently true.
      AgmConnectionManager.setMaxServerAge(age);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getMaxServerAge() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return maxServerAge;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Only stored; nothing is told about the change, so code that depends on it has to call
      // getEnabled.
      this.enabled = enabled;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public boolean getEnabled() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return enabled;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void setFxgReadBufferSize(int size) {
    final Lock writeLock = lock.writeLock();
    try {
      writeLock.lock();
      // Stored without validation; a zero or negative size is kept as given.
      this.fxgReadBufferSize = size;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int getFxgReadBufferSize() {
    final Lock lock = this.lock.readLock();
    try {
      lock.lock();
      return fxgReadBufferSize;
    } finally {
      lock.unlock();
    }
  }
}
