/*
 * Every get/set pair here forms one read-write JMX attribute named without the prefix, so getHost
 * and setHost make Host, and boolean attributes are read through get rather than is. The settings
 * cover the FXG server processes (host, command, start port, thread limits, response timeout,
 * memory and age), the image server, the FXG file folders, batch job folders, limits and recovery
 * timing, bitmap handling, and a parallel set suffixed ForFxg1.
 */
package com.weldezo.is.mbeans.ps;

import org.jetbrains.annotations.NotNull;

/**
 * The FXG server's settings over JMX (AgmConfiguration); setters of pool sizes and raw-file cleanup reach
 * the pool and the cleanup task at once.
 */
public interface AgmConfigurationMBean {

    void setAllowFxgPost(boolean allowFxgPost);

    boolean getAllowFxgPost();

    void setHost(@NotNull String host);

    @NotNull
    String getHost();

    @NotNull
    String getImageServerSaveDirectory();

    void setImageServerSaveDirectory(@NotNull String imageServerSaveDirectory);

    @NotNull
    String getImageServerURL();

    void setImageServerURL(@NotNull String imageServerURL);

    void setCommand(@NotNull String command);

    @NotNull
    String getCommand();

    void setMaxIdleThreads(int maxIdleThreads);

    int getMaxIdleThreads();

    void setResponseTimeout(int responseTimeout);

    int getResponseTimeout();

    void setMaxActiveThreads(int maxActiveThreads);

    int getMaxActiveThreads();

    /**
     * Typed as a String rather than an int, so JMX accepts any text here; turning it into a port
     * is up to the implementing class.
     */
    void setStartPort(@NotNull String startPort);

    @NotNull
    String getStartPort();

    @NotNull
    String getFxgFilesPath();

    /**
     * Has no setter, so JMX exposes FxgFilesPaths read-only; the writable setting is the single
     * string that setFxgFilesPath takes.
     */
    @NotNull
    String[] getFxgFilesPaths();

    void setFxgFilesPath(@NotNull String filesPath);

    /**
     * RawCleanupInterval and MaxRawAge are long, while the other numeric settings here are int.
     */
    void setRawCleanupInterval(long rawCleanupInterval);

    long getRawCleanupInterval();

    void setMaxRawAge(long maxRawAge);

    long getMaxRawAge();

    void setMaxServerMemory(int maxServerMemory);

    int getMaxServerMemory();

    /**
     * Each of the four batch job paths is a separate String attribute, so JMX can change one
     * without touching the others.
     */
    @NotNull
    String getBatchJobBaseTempFolderPath();

    void setBatchJobBaseTempFolderPath(@NotNull String batchJobBaseTempFolderPath);

    @NotNull
    String getBatchJobBaseFinalOutputFolderPath();

    void setBatchJobBaseFinalOutputFolderPath(@NotNull String batchJobBaseFinalOutputFolderPath);

    @NotNull
    String getBatchJobBaseFinalOutputURLPath();

    void setBatchJobBaseFinalOutputURLPath(@NotNull String batchJobBaseFinalOutputURLPath);

    @NotNull
    String getBatchJobStatusFilesFolderPath();

    void setBatchJobStatusFilesFolderPath(@NotNull String batchJobStatusFilesFolderPath);

    void setBatchJobMaxActiveThreads(int batchJobMaxActiveThreads);

    int getBatchJobMaxActiveThreads();

    int getBatchJobMaxIdleThreads();

    void setBatchJobMaxIdleThreads(int batchJobMaxIdleThreads);

    int getBatchJobMaxActiveJobs();

    void setBatchJobMaxActiveJobs(int batchJobMaxActiveJobs);

    int getBatchJobTimeOutForAnAsset();

    void setBatchJobTimeOutForAnAsset(int batchJobTimeOutForAnAsset);

    int getBatchJobTimeOutForMergeRequest();

    void setBatchJobTimeOutForMergeRequest(int batchJobTimeOutForMergeRequest);

    int getBatchJobNumberOfTriesForAnAsset();

    void setBatchJobNumberOfTriesForAnAsset(int batchJobNumberOfTriesForAnAsset);

    /**
     * A pair of recovery timings; BatchJobTest sets the same-named agm. properties to 0 and 100.
     */
    int getBatchJobTimeAfterWhichRecoveryCanInitiate();

    void setBatchJobTimeAfterWhichRecoveryCanInitiate(int batchJobTimeAfterWhichRecoveryCanInitiate);

    int getBatchJobTimeBetweenRecoveryInitiateAndStart();

    void setBatchJobTimeBetweenRecoveryInitiateAndStart(int batchJobTimeBetweenRecoveryInitiateAndStart);

    /**
     * Typed int rather than boolean, so JMX shows it as a number instead of a flag.
     */
    int getBatchJobAllowInternalCommands();

    void setBatchJobAllowInternalCommands(int batchJobAllowInternalCommands);

    void setBitmapTileSize(@NotNull String bitmapTileSize);

    @NotNull
    String getBitmapTileSize();

    void setUseRawFilesForBitmaps(boolean useRawFilesForBitmaps);

    boolean getUseRawFilesForBitmaps();

    /**
     * The ForFxg1 attributes repeat the start port, command and thread limits above as a separate
     * group, each set independently.
     */
    void setStartPortForFxg1(@NotNull String startPortForFxg1);

    @NotNull
    String getStartPortForFxg1();

    void setCommandForFxg1(@NotNull String commandForFxg1);

    @NotNull
    String getCommandForFxg1();

    void setMaxIdleThreadsForFxg1(int maxIdleThreadsForFxg1);

    int getMaxIdleThreadsForFxg1();

    void setMaxActiveThreadsForFxg1(int maxActiveThreadsForFxg1);

    int getMaxActiveThreadsForFxg1();

    void setBatchJobMaxActiveThreadsForFxg1(int batchJobMaxActiveThreadsForFxg1);

    int getBatchJobMaxActiveThreadsForFxg1();

    void setBatchJobMaxIdleThreadsForFxg1(int batchJobMaxIdleThreadsForFxg1);

    int getBatchJobMaxIdleThreadsForFxg1();

    void setEnableMultithreadedBitmaps(boolean enable);

    boolean getEnableMultithreadedBitmaps();

    void setBatchJobLockTimeout(int timeout);

    int getBatchJobLockTimeout();

    void setEnableMaxServerAge(boolean enable);

    boolean getEnableMaxServerAge();

    void setMaxServerAge(int age);

    int getMaxServerAge();

    void setEnabled(boolean enabled);

    boolean getEnabled();

    void setFxgReadBufferSize(int size);

    int getFxgReadBufferSize();
}
