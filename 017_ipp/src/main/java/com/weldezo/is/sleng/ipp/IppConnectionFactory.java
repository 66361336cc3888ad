/*
 * Keeps a pool of IppSimpleConnection objects to one host and port. getConnection reuses the most
 * recently returned spare connection, or opens a new one, and records its checkout time.
 * releaseConnection puts it back in the pool, or disposes it once the factory is disposed. cleanup
 * force-closes connections checked out for longer than timeout. The factory monitor guards the
 * pool, host, port and disposed. usedConnections has its own lock, so the unsynchronized cleanup
 * can scan it without taking the factory lock.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.util.ThreadUtil;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class IppConnectionFactory {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(IppConnectionFactory.class.getName());

    /**
     * Spare connections. The last element is handed out first.
     */
    private final List<IppSimpleConnection> connectionPool = CollectionUtil.list();

    /**
     * Connections currently checked out, each with the time it was handed out.
     */
    private final Map<IppSimpleConnection, Long> usedConnections = CollectionUtil.map();

    private boolean disposed;
    private String host;
    private int port;
    /**
     * Milliseconds, volatile so it can be read and written without the factory lock.
     */
    private volatile long timeout;

    public IppConnectionFactory(String host, int port, long timeout) {
        assert host != null;
        assert port > 0 : port;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized int getPort() {
        return port;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    /**
     * Takes one clock reading so every connection is judged against the same moment. Expired
     * connections are removed from usedConnections before they are disposed. The log line shows
     * timeout in seconds, so 30000 appears as 30.0.
     */
    public void cleanup() {
        long time = System.currentTimeMillis();
        long timeout = this.timeout;
        List<IppSimpleConnection> lockedConnections = getLockedConnections(time);
        for (IppSimpleConnection connection : lockedConnections) {
            LOGGER.log(Level.SEVERE, "IPP connection " + connection + " held for more than " + timeout / 1000.0 + " seconds, forcing close");
            Thread worker = connection.getCurrentWorker();
            if (worker != null) {
                String stackTrace = ThreadUtil.getStackTrace(worker);
                LOGGER.log(Level.SEVERE, stackTrace, (Throwable) null);
            }
            // A force-closed connection is not added back to the pool here. releaseConnection
            // skips it if it is closed.
            connection.dispose();
        }
    }

    /**
     * Disposes the spare connections first. Connections already checked out are disposed when they
     * are released, because disposed is set by then.
     */
    public synchronized void dispose() {
        reset();
        disposed = true;
    }

    public IppSimpleConnection getConnection() throws IppAccessException {
        long time = System.currentTimeMillis();
        return getConnectionImpl(time);
    }

    private synchronized IppSimpleConnection getConnectionImpl(long time) throws IppAccessException {
        checkNotDisposed();

        final IppSimpleConnection result;
        if (connectionPool.isEmpty()) {
            // The read timeout is an int, so larger values are clamped. A timeout of 3000000000
            // becomes Integer.MAX_VALUE.
            final int readTimeout = timeout > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) timeout;
            result = new IppSimpleConnection(host, port, readTimeout);
        } else {
            final int index = connectionPool.size() - 1;
            result = connectionPool.remove(index);
        }
        synchronized (usedConnections) {
            usedConnections.put(result, time);
        }
        return result;
    }

    private void checkNotDisposed() throws IppConnectionException {
        if (disposed) {
            // Every call to getConnection fails with this once dispose has run.
            throw new IppConnectionException(1, null);
        }
    }

    public synchronized int getSpareConnections() {
        return connectionPool.size();
    }

    public synchronized int getUsedConnections() {
        return usedConnections.size();
    }

    public synchronized void setHost(String host) {
        this.host = host;
        // Spare connections to the old address are discarded so that later checkouts open
        // connections to the new host.
        reset();
    }

    public synchronized void reset() {
        while (!connectionPool.isEmpty()) {
            final int index = connectionPool.size() - 1;
            final IppSimpleConnection connection = connectionPool.remove(index);
            connection.dispose();
        }
    }

    public synchronized void setPort(int port) {
        this.port = port;
        reset();
    }

    @NotNull
    private List<IppSimpleConnection> getLockedConnections(long time) {
        final List<IppSimpleConnection> result;
        synchronized (usedConnections) {
            result = CollectionUtil.list();
            for (Iterator<Map.Entry<IppSimpleConnection, Long>> i = usedConnections.entrySet().iterator(); i.hasNext(); ) {
                final Map.Entry<IppSimpleConnection, Long> entry = i.next();
                long startTime = entry.getValue();
                // The hold time must be strictly greater than timeout. With timeout 30000 and a
                // checkout at 1000, a check at 31000 keeps the connection and one at 31001 expires
                // it.
                if (time - startTime > timeout) {
                    IppSimpleConnection connection = entry.getKey();
                    result.add(connection);
                    i.remove();
                }
            }
        }
        return result;
    }

    /**
     * Called when a caller is done with a connection. The connection leaves usedConnections first,
     * so cleanup no longer sees it.
     */
    synchronized void releaseConnection(IppSimpleConnection connection) throws IppAccessException {
        synchronized (usedConnections) {
            usedConnections.remove(connection);
        }

        if (connection.isClosed()) {
            return;
        }
        if (disposed) {
            connection.dispose();
        } else {
            connectionPool.add(connection);
        }
    }

}
