/*
 * Fetches one cache entry from a peer node over HTTP and turns every outcome into a
 * CacheServerEntry. A hit carries the payload and its last-modified time, 404 gives a miss, and
 * any other status, I/O error or rejected class gives a failed entry. Requests go through one
 * shared multi-threaded connection manager whose timeouts the setters change in place; destroy
 * shuts it down. The three parameter names are shared with CacheServerHttp, which writes the reply
 * this class reads.
 */
package com.weldezo.is.cache;

import com.weldezo.is.util.diskcache.CacheKey;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jetbrains.annotations.NotNull;

/**
 * Fetches cache entries from a peer's {@link CacheServerHttp} at servletPath. The reply of a hit
 * is a Java serialization stream of the last-modified time (long) and then the payload; 404 is a
 * miss.
 */
public class CacheClientHttp {
    /**
     * Query parameter names; CacheServerHttp reads these same constants, so renaming one changes
     * both sides.
     */
    static final String CLIENT_ID = "clientId";
    static final String KEY = "key";
    static final String USE_CACHE = "useCache";

    private static final Logger LOGGER = Logger.getLogger(CacheClientHttp.class.getName());
    /**
     * The classes a reply is read with: this product's, java.lang's and arrays of them or of
     * primitives, as peers cache byte arrays, strings and this product's entries.
     */
    private static final Pattern PAYLOAD_CLASSES =
            Pattern.compile("\\[+[BCDFIJSZ]|(\\[+L)?(com\\.weldezo\\.is\\.[^;]+|java\\.lang\\.[^.;]+);?");

    /**
     * One manager for all requests, so connections are reused across calls and threads and the
     * timeouts apply to every request of this client.
     */
    private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    private final HttpClient client = new HttpClient(connectionManager);
    /**
     * Volatile so a path set through setServletPath is seen by later gets on other threads.
     */
    @NotNull
    private volatile String servletPath;

    public CacheClientHttp(@NotNull String servletPath, int connectTimeout, int dataTimeout) {
        this.servletPath = servletPath;
        setConnectionTimeout(connectTimeout);
        setDataTimeout(dataTimeout);
    }

    /**
     * Never throws: a failure is an entry whose isFailed() is true.
     */
    @NotNull
    public CacheServerEntry get(@NotNull String host, int port, @NotNull String clientId, @NotNull CacheKey key,
                                @NotNull UseCacheEnum useCache) {
        // Built per call, so a changed servletPath applies to the next fetch. The key goes as its
        // base-16 digest and useCache by enum name, which CacheServerHttp parses with valueOf.
        final GetMethod method = new GetMethod("http://" + host + ':' + port + servletPath);
        method.setQueryString(new NameValuePair[]{new NameValuePair(CLIENT_ID, clientId),
                new NameValuePair(KEY, key.getBase16Digest()), new NameValuePair(USE_CACHE, useCache.name())});
        try {
            final int status = client.executeMethod(method);
            // 404 is how the peer reports a miss, so it becomes an ordinary miss entry rather than
            // a failure.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return new CacheServerEntry();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.WARNING, "Fetch of {0} from {1}:{2} answered HTTP {3}", new Object[]{key, host, port, status});
                return CacheServerEntry.failedCacheServerEntry();
            }
            // Each class descriptor in the stream is checked against PAYLOAD_CLASSES before it is
            // loaded; a mismatch throws InvalidClassException, which the catch turns into a failed
            // entry.
            final ObjectInputStream in = new ObjectInputStream(method.getResponseBodyAsStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!PAYLOAD_CLASSES.matcher(desc.getName()).matches()) {
                        throw new InvalidClassException(desc.getName(), "not a cache payload");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Read in the order CacheServerHttp writes: the long first, then the payload object.
            final long lastModified = in.readLong();
            return CacheServerEntry.cacheServerEntry(in.readObject(), lastModified);
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.log(Level.WARNING, "Fetch of " + key + " from " + host + ':' + port + " failed", e);
            return CacheServerEntry.failedCacheServerEntry();
        } finally {
            // Returns the connection to the manager on every path: hit, miss or failure.
            method.releaseConnection();
        }
    }

    @NotNull
    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(@NotNull String servletPath) {
        this.servletPath = servletPath;
    }

    public int getConnectionTimeout() {
        return connectionManager.getParams().getConnectionTimeout();
    }

    /**
     * Set on the shared manager's params, so it applies to every request this client makes.
     */
    public void setConnectionTimeout(int connectTimeout) {
        connectionManager.getParams().setConnectionTimeout(connectTimeout);
    }

    public int getDataTimeout() {
        return connectionManager.getParams().getSoTimeout();
    }

    /**
     * Socket read timeout, kept on the same shared params as the connection timeout.
     */
    public void setDataTimeout(int dataTimeout) {
        connectionManager.getParams().setSoTimeout(dataTimeout);
    }

    /**
     * Closes the manager's connections; call this once the client is no longer used.
     */
    public void destroy() {
        connectionManager.shutdown();
    }
}
