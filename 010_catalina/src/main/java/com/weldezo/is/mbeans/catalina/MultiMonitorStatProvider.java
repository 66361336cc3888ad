/*
 * Keeps a snapshot of merged JMX statistics, which a background refresh rebuilds and the getters
 * read. A single-thread scheduler runs refresh periodically, and also whenever setServers or
 * setMergeMonitors queues an extra run, so refreshes never overlap. Each refresh hands fetch to a
 * cached thread pool, one task per server, and waits at most the timeout for all of them. The
 * answers are sorted into valid, inaccessible and inconsistent servers and merged into fresh local
 * maps. Those maps replace the snapshot under the object's lock in one step.
 */
package com.weldezo.is.mbeans.catalina;

import com.weldezo.is.monitor.util.IntervalData;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The monitoring statistics of several servers merged: every refresh interval (and when the servers change), the
 * MonitorStatProvider of each server (host:port of its JMX agent, comma separated) is asked for the stats of each of
 * its statistics intervals over JMX. A server that does not answer within the timeout is inaccessible; one whose
 * intervals differ from the first answering server's is inconsistent; the stats of the others are merged by context
 * (IntervalData.mergeStatsByContext), or, without mergeMonitors, kept apart under "context_n" for the n-th server.
 */
public class MultiMonitorStatProvider implements MultiMonitorStatProviderMBean {
    private static final Logger LOGGER = Logger.getLogger(MultiMonitorStatProvider.class.getName());
    /**
     * Daemon threads, so neither executor keeps the JVM running; all of them share the name
     * "multi-monitor".
     */
    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        public Thread newThread(@NotNull Runnable runnable) {
            final Thread thread = new Thread(runnable, "multi-monitor");
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * A single thread, so a scheduled refresh and one queued by a setter run one after the other,
     * never at the same time.
     */
    private final ScheduledExecutorService refresher = Executors.newSingleThreadScheduledExecutor(DAEMONS);
    /**
     * A cached pool starts a thread per concurrent task, so all servers are asked in parallel and
     * one slow server costs at most the timeout.
     */
    private final ExecutorService fetcher = Executors.newCachedThreadPool(DAEMONS);
    private final Runnable refresh = new Runnable() {
        public void run() {
            refresh();
        }
    };
    /**
     * The handle of the current periodic schedule, kept so setRefreshInterval can cancel it; it is
     * only touched under the object's lock.
     */
    private ScheduledFuture<?> refreshing;
    /**
     * Volatile because setServers writes it on a caller thread while refresh reads it on the
     * refresher thread.
     */
    private volatile List<String> servers = CollectionUtil.list();
    /**
     * In milliseconds, and applied to the whole batch of fetches in a refresh, not to each server
     * separately.
     */
    private volatile long timeout = 5000;
    private long refreshInterval;
    private volatile String dataCenterName = "";
    private volatile boolean mergeMonitors = true;
    // the last refresh's
    private Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> stats = CollectionUtil.map();
    /**
     * These three lists and stats are replaced together at the end of each refresh, so the getters
     * always see the result of a single refresh.
     */
    private List<String> validServers = CollectionUtil.list();
    private List<String> inaccessibleServers = CollectionUtil.list();
    private List<String> inconsistentServers = CollectionUtil.list();

    public MultiMonitorStatProvider() {
        // The first scheduled refresh runs 60000 ms after construction, so the stats stay empty
        // until then unless a setter queues an earlier refresh.
        setRefreshInterval(60000);
    }

    @Nullable
    public synchronized Map<String, Map<String, Map<String, Map<String, Object>>>> getAllStats(long interval) {
        // Null for an interval the last refresh did not produce, and for every interval before the
        // first refresh.
        return stats.get(interval);
    }

    @Nullable
    public synchronized Map<String, Map<String, Map<String, Map<String, Object>>>> getAllStats() {
        // Sorts the keys to find the shortest interval; null while no refresh has yet yielded an
        // interval.
        return stats.isEmpty() ? null : stats.get(new TreeSet<Long>(stats.keySet()).first());
    }

    public synchronized Set<Long> getStatisticsIntervals() {
        // Returns a copy, so callers cannot change the key set of the snapshot.
        return new TreeSet<Long>(stats.keySet());
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getServers() {
        // Joins with commas, the inverse of the split done in setServers.
        return StringUtils.join(servers, ',');
    }

    public void setServers(String brokers) {
        servers = MonitorStatProvider.split(brokers);
        // Queues an immediate refresh, so a changed server list takes effect without waiting for
        // the next scheduled run.
        refresher.execute(refresh);
    }

    public synchronized String getValidServers() {
        return StringUtils.join(validServers, ',');
    }

    public synchronized String getInaccessibleServers() {
        return StringUtils.join(inaccessibleServers, ',');
    }

    public synchronized String getInconsistentServers() {
        return StringUtils.join(inconsistentServers, ',');
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(@NotNull String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }

    public boolean getMergeMonitors() {
        return mergeMonitors;
    }

    public void setMergeMonitors(boolean mergeMonitors) {
        this.mergeMonitors = mergeMonitors;
        // Queues an immediate refresh, so switching between merged names and "context_n" names
        // shows at once.
        refresher.execute(refresh);
    }

    public synchronized long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * The interval must be positive, because scheduleWithFixedDelay rejects zero or less. The
     * delay counts from the end of one run, so a slow refresh pushes later ones back instead of
     * piling up.
     */
    public synchronized void setRefreshInterval(long backgroundRefreshInterval) {
        if (refreshing != null) {
            // cancel(false) lets a refresh that is already running finish, and only stops future
            // runs.
            refreshing.cancel(false);
        }
        refreshInterval = backgroundRefreshInterval;
        // The new schedule waits one full interval before its first run.
        refreshing = refresher.scheduleWithFixedDelay(refresh, refreshInterval, refreshInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts a running refresh and its fetches. An interrupted invokeAll makes
     * refresh return, leaving the last snapshot in place.
     */
    public void destroy() {
        refresher.shutdownNow();
        fetcher.shutdownNow();
    }

    private void refresh() {
        // Reads the volatile field once, so the indexes into answers below keep matching even if
        // setServers swaps the list mid-refresh.
        final List<String> servers = this.servers;
        final List<Callable<Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>>>> fetches =
            new ArrayList<Callable<Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>>>>();
        for (final String server : servers) {
            fetches.add(new Callable<Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>>>() {
                public Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> call() throws Exception {
                    return fetch(server);
                }
            });
        }
        final List<Future<Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>>>> answers;
        try {
            // invokeAll returns the futures in the same order as the tasks, all of them done.
            // Tasks still running at the timeout are cancelled, and their get() then throws.
            answers = fetcher.invokeAll(fetches, timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interruption the previous snapshot and server lists stay as they were.
            return;
        }
        final Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> merged = CollectionUtil.map();
        final List<String> valid = CollectionUtil.list();
        final List<String> inaccessible = CollectionUtil.list();
        final List<String> inconsistent = CollectionUtil.list();
        for (int i = 0; i < servers.size(); i++) {
            final Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> serverStats;
            try {
                // A timed-out (cancelled) or failed fetch lands in the catch. The
                // ExecutionException is unwrapped so the log shows the real cause.
                serverStats = answers.get(i).get();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "No monitoring statistics from " + servers.get(i),
                           e instanceof ExecutionException ? e.getCause() : e);
                inaccessible.add(servers.get(i));
                continue;
            }
            // merged holds exactly the intervals of the first valid server, so any later server
            // whose interval set differs is set aside. For example, if the first server has
            // {60000, 3600000}, a server with only {60000} is inconsistent. A failed first server
            // does not set the pattern.
            if (!valid.isEmpty() && !merged.keySet().equals(serverStats.keySet())) {
                inconsistent.add(servers.get(i));
                continue;
            }
            valid.add(servers.get(i));
            for (Map.Entry<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> entry : serverStats.entrySet()) {
                if (!merged.containsKey(entry.getKey())) {
                    merged.put(entry.getKey(), CollectionUtil.<String, Map<String, Map<String, Map<String, Object>>>>map());
                }
                final Map<String, Map<String, Map<String, Map<String, Object>>>> contexts = CollectionUtil.map();
                for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> context : entry.getValue().entrySet()) {
                    // Without merging, context "app" from the third listed server becomes "app_3".
                    // The number is the position in the whole list, counting failed servers, so
                    // names stay stable when an earlier server drops out.
                    contexts.put(mergeMonitors ? context.getKey() : context.getKey() + '_' + (i + 1), context.getValue());
                }
                IntervalData.mergeStatsByContext(merged.get(entry.getKey()), contexts);
            }
        }
        // Everything was built in locals first, so the lock is held only for the swap and a
        // refresh that fails midway leaves the old snapshot.
        synchronized (this) {
            stats = merged;
            validServers = valid;
            inaccessibleServers = inaccessible;
            inconsistentServers = inconsistent;
        }
    }

    /**
     * The stats of each statistics interval of the MonitorStatProvider the server's JMX agent holds.
     */
    @NotNull
    private static Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> fetch(@NotNull String server)
        throws Exception {
        final JMXConnector connector =
            JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + server + "/jmxrmi"));
        try {
            final MBeanServerConnection connection = connector.getMBeanServerConnection();
            final ObjectName name =
                connection.queryNames(new ObjectName("*:type=MonitorStatProvider,*"), null).iterator().next();
            // Each getter call on the proxy is a remote JMX call: one for the interval list, then
            // one per interval.
            final MonitorStatProviderMBean provider = JMX.newMBeanProxy(connection, name, MonitorStatProviderMBean.class);
            final Map<Long, Map<String, Map<String, Map<String, Map<String, Object>>>>> stats = CollectionUtil.map();
            for (Long interval : provider.getStatisticsIntervals()) {
                stats.put(interval, provider.getAllStats(interval));
            }
            return stats;
        } finally {
            // Closes in finally, so the connection is released even when a remote call throws or
            // the fetch is interrupted after a timeout.
            connector.close();
        }
    }
}
