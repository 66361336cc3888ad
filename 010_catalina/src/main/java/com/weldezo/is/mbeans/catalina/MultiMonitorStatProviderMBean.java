/*
 * Extends MonitorStatProviderMBean with management operations for statistics collected from
 * several servers: the server list as one string, reports of valid, inaccessible and inconsistent
 * servers, a timeout, a refresh interval, a data center name and a merge flag.
 */
package com.weldezo.is.mbeans.catalina;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MultiMonitorStatProviderMBean extends MonitorStatProviderMBean {
    public static final String IMAGE_RENDERING_SUFFIX = " (IR)";
    /**
     * Four nested string-keyed map levels; may be null, so check before use.
     */
    @Nullable
    Map<String,Map<String,Map<String, Map<String, Object>>>> getAllStats(long interval);
    @Nullable
    Map<String,Map<String,Map<String, Map<String, Object>>>> getAllStats();

    long getTimeout();

    void setTimeout(long timeout);

    String getServers();
    void setServers(String brokers);

    String getValidServers();

    String getInaccessibleServers();
    String getInconsistentServers();

    String getDataCenterName();
    void setDataCenterName(@NotNull String dataCenterName);

    boolean getMergeMonitors();
    void setMergeMonitors(boolean mergeMonitors);

    long getRefreshInterval();

    void setRefreshInterval(long backgroundRefreshInterval);

    Set<Long> getStatisticsIntervals();
}
