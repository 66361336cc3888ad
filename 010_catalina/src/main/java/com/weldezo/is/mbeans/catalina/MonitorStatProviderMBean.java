package com.weldezo.is.mbeans.catalina;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The JMX face of a server's monitoring statistics: per context, selector key and selector value, the stat map of
 * an IntervalData (com.weldezo.is.monitor.util), for each of its statistics intervals. The MultiMonitorStatProvider
 * merges these of several servers.
 */
public interface MonitorStatProviderMBean {
    /**
     * Null for an interval that is not one of the statistics intervals.
     */
    @Nullable
    Map<String,Map<String,Map<String, Map<String, Object>>>> getAllStats(long interval);
    /**
     * The stats of the shortest statistics interval.
     */
    @Nullable
    Map<String,Map<String,Map<String, Map<String, Object>>>> getAllStats();

    Set<Long> getStatisticsIntervals();
}
