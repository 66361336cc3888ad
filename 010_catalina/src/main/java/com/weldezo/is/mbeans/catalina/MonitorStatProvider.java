package com.weldezo.is.mbeans.catalina;

import com.weldezo.is.monitor.util.IntervalData;
import com.weldezo.is.monitor.util.config.ContextConfig;
import com.weldezo.is.monitor.util.config.ContextConfigBuilder;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The statistics of this server's requests: each request recorded is added, for each statistics interval, to the
 * IntervalData of its context for the interval now running. Intervals start at multiples of their length since the
 * epoch, so the stats of servers with the same intervals merge.
 */
public class MonitorStatProvider implements MonitorStatProviderMBean {
    private static final Map<String, Map<String, String>> NO_CUSTOM_DATA_POINTS = Collections.emptyMap();

    private final TreeSet<Long> intervals = new TreeSet<Long>();
    @NotNull
    private final List<String> selectorKeys;
    @NotNull
    private final ContextConfig contextConfig;
    /**
     * By interval, then context.
     */
    private final Map<Long, Map<String, IntervalData>> data = CollectionUtil.map();

    /**
     * @param intervals the statistics intervals in ms, comma separated
     * @param selectorKeys the request's tracking attributes the stats are also kept by, with every standard data
     *                     point, comma separated
     */
    public MonitorStatProvider(@NotNull String intervals, @NotNull String selectorKeys) {
        for (String interval : split(intervals)) {
            this.intervals.add(Long.valueOf(interval));
            data.put(Long.valueOf(interval), CollectionUtil.<String, IntervalData>map());
        }
        this.selectorKeys = split(selectorKeys);
        contextConfig = ContextConfigBuilder.contextConfigBuilder()
            .selectorKeyList(this.selectorKeys.toArray(new String[this.selectorKeys.size()])).getProduct();
    }

    @NotNull
    public List<String> getSelectorKeys() {
        return selectorKeys;
    }

    /**
     * @param overlap the requests that were running when this one came
     * @param reqPathOverlap those of them for the same request path
     * @param isError the request was not served
     */
    public synchronized void addRequest(@NotNull String context, @NotNull Map<String, String> selectorValues,
                                        long requestTime, long bytes, int overlap, int reqPathOverlap,
                                        @NotNull String reqPath, int status, boolean isError) {
        final long now = System.currentTimeMillis();
        for (long interval : intervals) {
            final Map<String, IntervalData> contexts = data.get(interval);
            IntervalData intervalData = contexts.get(context);
            if (intervalData == null || intervalData.getEndTime() <= now) {
                intervalData = new IntervalData(now - now % interval, now - now % interval + interval);
                contexts.put(context, intervalData);
            }
            intervalData.addRequest(contextConfig, selectorValues, NO_CUSTOM_DATA_POINTS, requestTime, bytes, overlap,
                                    reqPathOverlap, reqPath, status, isError, !isError, null);
        }
    }

    @Nullable
    public synchronized Map<String, Map<String, Map<String, Map<String, Object>>>> getAllStats(long interval) {
        final Map<String, IntervalData> contexts = data.get(interval);
        if (contexts == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        final Map<String, Map<String, Map<String, Map<String, Object>>>> stats = CollectionUtil.map();
        for (Map.Entry<String, IntervalData> entry : contexts.entrySet()) {
            if (entry.getValue().getEndTime() > now) {
                stats.put(entry.getKey(), entry.getValue().getStatMap(contextConfig));
            }
        }
        return stats;
    }

    @Nullable
    public Map<String, Map<String, Map<String, Map<String, Object>>>> getAllStats() {
        return getAllStats(intervals.first());
    }

    public Set<Long> getStatisticsIntervals() {
        return new TreeSet<Long>(intervals);
    }

    /**
     * "a, b" gives {"a", "b"}, "" none.
     */
    @NotNull
    static List<String> split(@NotNull String list) {
        return list.trim().isEmpty() ? CollectionUtil.<String>list() : CollectionUtil.listOf(list.trim().split(" *, *"));
    }
}
