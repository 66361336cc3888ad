package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqServerShutdown;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Sends requests to one image server over a pool of connections (IppConnectionFactory), one
 * connection a request, and keeps the server's state: a failed connection marks it
 * SHUTDOWN_PENDING; shutdownImageServer shuts it down, and it then refuses requests. A server not
 * AVAILABLE is tried again by checkIfAvailable once timeToWaitToUse has passed.
 */
public class IppSharedConnection implements IppConnection {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(IppSharedConnection.class.getName());

    @NotNull
    private final IppConnectionFactory factory;
    private final long timeToWaitToShutdown;
    private final long timeToWaitToUse;
    @NotNull
    private IppSharedConnectionStateEnum state = IppSharedConnectionStateEnum.AVAILABLE;
    private long stateTime;
    private int activeConnections;

    public IppSharedConnection(String host, int port, long timeout, long timeToWaitToShutdown, long timeToWaitToUse) {
        this.factory = new IppConnectionFactory(host, port, timeout);
        this.timeToWaitToShutdown = timeToWaitToShutdown;
        this.timeToWaitToUse = timeToWaitToUse;
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public <R extends InMessage> R send(@NotNull OutMessage request) throws IppAccessException {
        synchronized (this) {
            if (state == IppSharedConnectionStateEnum.SHUTDOWN) {
                IppConnectionException e = new IppConnectionException(3, null);
                e.setProperty("host", factory.getHost());
                e.setProperty("port", String.valueOf(factory.getPort()));
                throw e;
            }
            activeConnections++;
        }
        try {
            IppSimpleConnection connection = factory.getConnection();
            try {
                return (R) connection.send(request);
            } finally {
                factory.releaseConnection(connection);
            }
        } catch (IppConnectionException e) {
            setState(IppSharedConnectionStateEnum.SHUTDOWN_PENDING, IppSharedConnectionStateEnum.AVAILABLE);
            throw e;
        } finally {
            synchronized (this) {
                activeConnections--;
                notifyAll();
            }
        }
    }

    /**
     * Tries a server that is not AVAILABLE again once timeToWaitToUse has passed since its state
     * changed or it was last tried; it is AVAILABLE if it answers a connection.
     */
    public void checkIfAvailable() {
        IppSharedConnectionStateEnum from;
        synchronized (this) {
            if (state == IppSharedConnectionStateEnum.AVAILABLE || System.currentTimeMillis() - stateTime < timeToWaitToUse) {
                return;
            }
            stateTime = System.currentTimeMillis();
            from = state;
        }
        try {
            factory.releaseConnection(factory.getConnection());
            setState(IppSharedConnectionStateEnum.AVAILABLE, from);
        } catch (IppAccessException e) {
            LOGGER.log(Level.FINE, "Image server " + factory.getHost() + ':' + factory.getPort() + " still not available", e);
        }
    }

    /**
     * Refuses new requests, waits up to timeToWaitToShutdown for those in progress unless hard,
     * and asks the server to shut down with the exit code.
     */
    public void shutdownImageServer(int exitCode, boolean hard) {
        LOGGER.warning("Shutting down image server " + factory.getHost() + ':' + factory.getPort() + (hard ? " (hard)" : ""));
        synchronized (this) {
            setState(IppSharedConnectionStateEnum.SHUTDOWN, null);
            long end = System.currentTimeMillis() + timeToWaitToShutdown;
            try {
                for (long left = timeToWaitToShutdown; !hard && activeConnections > 0 && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            IppSimpleConnection connection = factory.getConnection();
            try {
                connection.send(new ReqServerShutdown(0, exitCode, hard, 0));
            } finally {
                connection.dispose();
                factory.releaseConnection(connection);
            }
        } catch (IppAccessException e) {
            LOGGER.log(Level.WARNING, "Image server shutdown failed", e);
        }
        factory.reset();
    }

    /**
     * Sets the state, if it is from (any with null), and starts its time.
     */
    private synchronized void setState(@NotNull IppSharedConnectionStateEnum state, IppSharedConnectionStateEnum from) {
        if (from == null || this.state == from) {
            this.state = state;
            stateTime = System.currentTimeMillis();
        }
    }

    @NotNull
    public synchronized IppSharedConnectionStateEnum getState() {
        return state;
    }

    /**
     * Requests in progress, including those still connecting.
     */
    public synchronized int getNumActiveConnections() {
        return activeConnections;
    }

    public int getUsedConnections() {
        return factory.getUsedConnections();
    }

    public int getSpareConnections() {
        return factory.getSpareConnections();
    }

    public String getHost() {
        return factory.getHost();
    }

    public int getPort() {
        return factory.getPort();
    }

    public void cleanup() {
        factory.cleanup();
    }

    @Override
    public void dispose() {
        factory.dispose();
    }

    @Override
    public void okToChangeConnection() {
        // every request takes a pooled connection of its own
    }

    @Override
    public boolean isClosed() {
        return factory.isDisposed();
    }
}
