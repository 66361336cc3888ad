/*
 * Four static Pool fields hold the pools, and pool(version, batch) picks one for every call. A
 * caller borrows with getConnection and hands the server back with returnConnection or
 * invalidateConnection. Pool extends the commons-pool GenericObjectPool, and its factory callbacks
 * start, check, age-check and stop AgmServerRequest objects. Each Pool records every server it
 * started in a concurrent set, so ports() and closeAll also reach servers that are borrowed.
 * setupManager must run before any borrow, and the max-age settings are read on every return.
 */
package com.weldezo.is.agm.server;

import com.weldezo.is.agm.AgmConfiguration;
import com.weldezo.is.agm.AgmServerRequest;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pools of AGM servers, one for each FXG version for normal requests and one for batch jobs.
 * A pool starts a server (AgmServerRequest) when a request finds none idle, up to its maximum of
 * active servers, keeps up to its maximum of idle ones, checks a server's health before handing it
 * out, and stops one that fails, that is invalidated, or, with a maximum server age, that is older.
 * A server is started with the command and first free port of its version (command empty: the
 * server already running at host and start port is used).
 */
public class AgmConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(AgmConnectionManager.class.getName());

    /**
     * Null before setupManager and after closePool. Readers copy a field into a local before the
     * null check, because it can change under them.
     */
    @Nullable
    private static volatile Pool fxg1Pool;
    @Nullable
    private static volatile Pool fxg1BatchPool;
    @Nullable
    private static volatile Pool fxg2Pool;
    @Nullable
    private static volatile Pool fxg2BatchPool;
    /**
     * Read by passivateObject on each return, so the setters below take effect without rebuilding
     * the pools.
     */
    private static volatile boolean enableMaxServerAge;
    private static volatile int maxServerAge;

    private AgmConnectionManager() {
    }

    /**
     * Makes the pools of these settings, closing those there were.
     */
    public static synchronized void setupManager(@NotNull AgmConfiguration config) {
        // Closing first kills the old servers and releases their ports before the new pools start
        // servers of their own.
        closePool();
        enableMaxServerAge = config.getEnableMaxServerAge();
        maxServerAge = config.getMaxServerAge();
        fxg1Pool = new Pool(config, AGMRequest.FxgVersion.FXG_ONE, false, config.getMaxActiveThreadsForFxg1(),
                            config.getMaxIdleThreadsForFxg1());
        fxg1BatchPool = new Pool(config, AGMRequest.FxgVersion.FXG_ONE, true, config.getBatchJobMaxActiveThreadsForFxg1(),
                                 config.getBatchJobMaxIdleThreadsForFxg1());
        fxg2Pool = new Pool(config, AGMRequest.FxgVersion.FXG_TWO, false, config.getMaxActiveThreads(),
                            config.getMaxIdleThreads());
        fxg2BatchPool = new Pool(config, AGMRequest.FxgVersion.FXG_TWO, true, config.getBatchJobMaxActiveThreads(),
                                 config.getBatchJobMaxIdleThreads());
    }

    /**
     * A healthy server of the version, from the batch pool or the normal one; waits up to the response
     * timeout while all are active. Give it back with returnConnection, or invalidateConnection.
     */
    @NotNull
    public static AgmServerRequest getConnection(@NotNull AGMRequest.FxgVersion version, boolean batch) throws Exception {
        final Pool pool = pool(version, batch);
        if (pool == null) {
            throw new IllegalStateException("The AGM servers are not enabled");
        }
        // With testOnBorrow set, a server that fails isAlive is destroyed instead of being handed
        // out. When all servers are out, the call blocks for up to maxWait, after which
        // commons-pool throws NoSuchElementException.
        return (AgmServerRequest) pool.borrowObject();
    }

    public static void returnConnection(@Nullable AgmServerRequest server) {
        // The pool is found from the server's own version and batch flag. A null server, or a
        // manager that has been closed, makes this a no-op.
        final Pool pool = server == null ? null : pool(server.getFxgVersion(), server.getIsBatchServer());
        if (pool != null) {
            try {
                // Returning runs passivateObject (the age check). A server that would exceed
                // maxIdle is destroyed through destroyObject.
                pool.returnObject(server);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to return AGM server to its pool", e);
            }
        }
    }

    /**
     * Stops a server that failed; the pool starts another when one is needed.
     */
    public static void invalidateConnection(@Nullable AgmServerRequest server) {
        final Pool pool = server == null ? null : pool(server.getFxgVersion(), server.getIsBatchServer());
        if (pool != null) {
            try {
                // Goes through destroyObject, which forgets the server, kills it and releases its
                // port.
                pool.invalidateObject(server);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to invalidate AGM server", e);
            }
        }
    }

    /**
     * Closes the pools and stops every server they started.
     */
    public static synchronized void closePool() {
        // Takes a snapshot of the four fields, so a null entry is simply skipped.
        for (Pool pool : new Pool[]{fxg1Pool, fxg1BatchPool, fxg2Pool, fxg2BatchPool}) {
            if (pool != null) {
                pool.closeAll();
            }
        }
        // From here on, getConnection throws IllegalStateException until setupManager runs again.
        fxg1Pool = fxg1BatchPool = fxg2Pool = fxg2BatchPool = null;
    }

    /**
     * Each pool's active and idle servers, its limits and the ports of its servers.
     */
    @NotNull
    public static String getAGMServerPoolInfo() {
        final StringBuilder result = new StringBuilder("#S7Z OK\n");
        final String[] names = {"FXG 2", "FXG 2 batch", "FXG 1", "FXG 1 batch"};
        // Parallel to names, entry by entry. A line reads, for example, "FXG 2: active 1, idle 2,
        // max active 4, max idle 2, ports 8001 8002".
        final Pool[] pools = {fxg2Pool, fxg2BatchPool, fxg1Pool, fxg1BatchPool};
        for (int i = 0; i < pools.length; i++) {
            final Pool pool = pools[i];
            if (pool != null) {
                result.append(names[i]).append(": active ").append(pool.getNumActive()).append(", idle ")
                      .append(pool.getNumIdle()).append(", max active ").append(pool.getMaxActive())
                      .append(", max idle ").append(pool.getMaxIdle()).append(", ports ").append(pool.ports()).append('\n');
            }
        }
        if (enableMaxServerAge) {
            result.append("max server age: ").append(maxServerAge).append(" ms\n");
        }
        return result.toString();
    }

    /**
     * This and the setters below change only the live pool and do nothing while it is null.
     * setupManager reads the limits from the configuration again.
     */
    public static void setFXG1MaxIdleThreads(int max) {
        final Pool pool = fxg1Pool;
        if (pool != null) {
            pool.setMaxIdle(max);
        }
    }

    public static void setFXG1MaxActiveThreads(int max) {
        final Pool pool = fxg1Pool;
        if (pool != null) {
            pool.setMaxActive(max);
        }
    }

    public static void setFXG1BatchMaxIdleThreads(int max) {
        final Pool pool = fxg1BatchPool;
        if (pool != null) {
            pool.setMaxIdle(max);
        }
    }

    public static void setFXG1BatchMaxActiveThreads(int max) {
        final Pool pool = fxg1BatchPool;
        if (pool != null) {
            pool.setMaxActive(max);
        }
    }

    public static void setFXG2MaxIdleThreads(int max) {
        final Pool pool = fxg2Pool;
        if (pool != null) {
            pool.setMaxIdle(max);
        }
    }

    public static void setFXG2MaxActiveThreads(int max) {
        final Pool pool = fxg2Pool;
        if (pool != null) {
            pool.setMaxActive(max);
        }
    }

    public static void setFXG2BatchMaxIdleThreads(int max) {
        final Pool pool = fxg2BatchPool;
        if (pool != null) {
            pool.setMaxIdle(max);
        }
    }

    public static void setFXG2BatchMaxActiveThreads(int max) {
        final Pool pool = fxg2BatchPool;
        if (pool != null) {
            pool.setMaxActive(max);
        }
    }

    public static void setEnableMaxServerAge(boolean enable) {
        enableMaxServerAge = enable;
    }

    /**
     * @param age in milliseconds
     */
    public static void setMaxServerAge(int age) {
        maxServerAge = age;
    }

    @Nullable
    private static Pool pool(@NotNull AGMRequest.FxgVersion version, boolean batch) {
        // Every version other than FXG_ONE uses the FXG 2 pools.
        if (version == AGMRequest.FxgVersion.FXG_ONE) {
            return batch ? fxg1BatchPool : fxg1Pool;
        }
        return batch ? fxg2BatchPool : fxg2Pool;
    }

    /**
     * A pool of the servers of one version and use, which knows the servers it started.
     */
    private static class Pool extends GenericObjectPool {
        @NotNull
        private final Set<AgmServerRequest> servers;

        /**
         * The set is made here and passed on because the factory is created inside the super call.
         * It must capture the set before the servers field can be assigned.
         */
        Pool(@NotNull AgmConfiguration config, @NotNull AGMRequest.FxgVersion version, boolean batch, int maxActive,
             int maxIdle) {
            this(config, version, batch, maxActive, maxIdle,
                 Collections.newSetFromMap(new ConcurrentHashMap<AgmServerRequest, Boolean>()));
        }

        private Pool(@NotNull final AgmConfiguration config, @NotNull final AGMRequest.FxgVersion version, final boolean batch,
                     int maxActive, int maxIdle, @NotNull final Set<AgmServerRequest> servers) {
            super(new BasePoolableObjectFactory() {
                @Override
                public Object makeObject() {
                    // FXG 1 servers use their own command and start port; all others use the
                    // default ones.
                    final boolean fxg1 = version == AGMRequest.FxgVersion.FXG_ONE;
                    final String command = fxg1 ? config.getCommandForFxg1() : config.getCommand();
                    final AgmServerRequest server = new AgmServerRequest(config.getHost(),
                        fxg1 ? config.getStartPortForFxg1() : config.getStartPort(), command, version, batch,
                        !command.isEmpty(), config.getMaxServerMemory());
                    // Added before the server is returned, so closeAll can find it even if the
                    // pool never takes it.
                    servers.add(server);
                    return server;
                }

                @Override
                public void destroyObject(Object obj) {
                    final AgmServerRequest server = (AgmServerRequest) obj;
                    servers.remove(server);
                    // Killed before its port is released, so the next makeObject can reuse that
                    // port.
                    server.killServer();
                    AgmServerRequest.removePort(server);
                }

                @Override
                public boolean validateObject(Object obj) {
                    // Called on every borrow because testOnBorrow is set.
                    return ((AgmServerRequest) obj).isAlive();
                }

                @Override
                public void passivateObject(Object obj) {
                    // Uses the maxServerAge value current at the time of the return.
                    if (enableMaxServerAge) {
                        ((AgmServerRequest) obj).checkServerAge(maxServerAge);
                    }
                }
            });
            this.servers = servers;
            setMaxActive(maxActive);
            setMaxIdle(maxIdle);
            setTestOnBorrow(true);
            // With BLOCK and maxWait set, a borrow waits up to the response timeout while
            // maxActive servers are out.
            setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
            setMaxWait(config.getResponseTimeout());
        }

        @NotNull
        String ports() {
            final StringBuilder result = new StringBuilder();
            for (AgmServerRequest server : servers) {
                final String url = server.getServerURL(QueryProcessor.AGMServerRequestType.Merge);
                result.append(result.length() == 0 ? "" : " ").append(url.substring(url.lastIndexOf(':') + 1, url.lastIndexOf('/')));
            }
            return result.toString();
        }

        void closeAll() {
            try {
                // close() destroys only the idle servers. Borrowed ones are still in the set and
                // are killed by the loop below.
                close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to close AGM server pool", e);
            }
            // The set is backed by a ConcurrentHashMap, so iterating it while servers are removed
            // throws no ConcurrentModificationException.
            for (AgmServerRequest server : servers) {
                server.killServer();
                AgmServerRequest.removePort(server);
            }
            servers.clear();
        }
    }
}
