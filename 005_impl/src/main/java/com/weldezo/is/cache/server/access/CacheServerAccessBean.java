/*
 * Each of put, get and setLastModified is a single HTTP request, built and sent by exchange to the
 * server that serverFor picks. Every failure ends as a log line and a null reply rather than an
 * exception. The server list is parsed once in the constructor. Which servers are active, and
 * their shard ranges, can be changed on the scheduler's thread and are read again on each request.
 * exchange counts each request as open on its server from start to finish.
 */
package com.weldezo.is.cache.server.access;

import com.weldezo.is.cacheserver.shared.CacheServerAccess;
import com.weldezo.is.cacheserver.shared.CacheServerBlacklistHandler;
import com.weldezo.is.cacheserver.shared.CacheServerCacheEntry;
import com.weldezo.is.cacheserver.shared.CacheServerConnection;
import com.weldezo.is.util.diskcache.CacheKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link CacheServerAccess} over HTTP. A key goes to the first active server whose shard range
 * holds the key's place in 0..1, taken from its first two digest bytes. The entry is
 * <code>&lt;serverUrl&gt;/cache?client=..&amp;company=..&amp;key=..&amp;lastModified=..</code>: GET
 * answers the last-modified time (8 bytes) and the data, or 404; PUT stores the body; POST sets the
 * last-modified time. A {@link CacheServerBlacklistHandler} checks the servers every
 * blacklistInterval milliseconds.
 */
public class CacheServerAccessBean implements CacheServerAccess {
    private static final Logger LOGGER = Logger.getLogger(CacheServerAccessBean.class.getName());
    private static final String ENTRY_PATH = "cache";

    private final List<CacheServerConnection> servers = new ArrayList<CacheServerConnection>();
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * Executors' default thread factory makes non-daemon threads, so destroy must be called for
     * this thread to end.
     */
    private final ScheduledExecutorService blacklistScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * @param serverUrls the servers' base URLs, comma separated; empty for none
     */
    public CacheServerAccessBean(@NotNull String serverUrls, int connectTimeout, int readTimeout, int maxOverlap,
                                 long blacklistInterval) {
        for (String url : serverUrls.split(",")) {
            if (!url.trim().isEmpty()) {
                servers.add(new CacheServerConnection(url.trim()));
            }
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // With a fixed delay, the first check runs blacklistInterval ms after construction, and
        // each later check runs that long after the previous one ends.
        blacklistScheduler.scheduleWithFixedDelay(
                new CacheServerBlacklistHandler(this, connectTimeout, readTimeout, maxOverlap),
                blacklistInterval, blacklistInterval, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        blacklistScheduler.shutdownNow();
    }

    @NotNull
    public List<String> getServers() {
        final List<String> urls = new ArrayList<String>();
        for (CacheServerConnection server : servers) {
            urls.add(server.getServerUrl());
        }
        return urls;
    }

    @NotNull
    @Override
    public List<CacheServerConnection> getCacheServerList() {
        // A read-only view over the same connection objects, so a change made to one of them is
        // seen by serverFor.
        return Collections.unmodifiableList(servers);
    }

    @Override
    public void put(@NotNull String client, @NotNull String company, @NotNull CacheKey key, @NotNull byte[] data,
                    long lastModified) {
        // The reply body is ignored, and a failed PUT is only logged.
        exchange("PUT", client, company, key, lastModified, data);
    }

    @NotNull
    @Override
    public CacheServerCacheEntry get(@NotNull String client, @NotNull String company, @NotNull CacheKey key) {
        final byte[] reply = exchange("GET", client, company, key, 0, null);
        // A 404, any other non-200 status, a failure, or no server for the key all end here as a
        // miss with last-modified 0.
        if (reply == null) {
            return new CacheServerCacheEntry(null, 0);
        }
        final ByteBuffer buffer = ByteBuffer.wrap(reply);
        // The first 8 bytes, read big-endian as ByteBuffer does by default, are the last-modified
        // time and the rest is the data; a reply shorter than 8 bytes makes getLong throw
        // BufferUnderflowException.
        final long lastModified = buffer.getLong();
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new CacheServerCacheEntry(data, lastModified);
    }

    @Override
    public void setLastModified(@NotNull String client, @NotNull String company, @NotNull CacheKey key,
                                long lastModified) {
        exchange("POST", client, company, key, lastModified, null);
    }

    @Nullable
    private CacheServerConnection serverFor(@NotNull CacheKey key) {
        final byte[] digest = key.getDigest();
        // The first two digest bytes, made unsigned with 0xff, form a number from 0 to 65535
        // scaled into [0, 1): bytes 0x80 0x00 give 32768 / 65536 = 0.5, and bytes 0xff 0xff give
        // about 0.99998.
        final double place = ((digest[0] & 0xff) << 8 | digest[1] & 0xff) / 65536.0;
        // List order decides: the first active server whose range holds the place wins, and when
        // there is none no request is made.
        for (CacheServerConnection server : servers) {
            // The low bound is inclusive and the high bound exclusive, so ranges 0..0.5 and 0.5..1
            // share no place.
            if (server.isActive() && server.getShardRangeLow() <= place && place < server.getShardRangeHigh()) {
                return server;
            }
        }
        return null;
    }

    /**
     * @return the body of a 200 reply; null for any other reply, a failure, or no server for the key
     */
    @Nullable
    private byte[] exchange(@NotNull String method, @NotNull String client, @NotNull String company,
                            @NotNull CacheKey key, long lastModified, @Nullable byte[] data) {
        final CacheServerConnection server = serverFor(key);
        if (server == null) {
            return null;
        }
        // Paired with connectionClosed in the finally below, which also runs when the body is
        // returned from inside the try.
        server.connectionOpened();
        try {
            final String baseUrl = server.getServerUrl();
            // A slash is added only when the base URL lacks one; client and company are
            // URL-encoded as UTF-8, the key goes as its base-16 digest, and lastModified is sent
            // with every method, as 0 for GET.
            final URL url = new URL(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + ENTRY_PATH +
                    "?client=" + URLEncoder.encode(client, "UTF-8") + "&company=" + URLEncoder.encode(company, "UTF-8") +
                    "&key=" + key.getBase16Digest() + "&lastModified=" + lastModified);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            if (data != null) {
                connection.setDoOutput(true);
                // Sets the body length up front so the data is streamed rather than buffered again
                // by the connection.
                connection.setFixedLengthStreamingMode(data.length);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            final int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                final InputStream in = connection.getInputStream();
                try {
                    return IOUtils.toByteArray(in);
                } finally {
                    in.close();
                }
            }
            // A 404 is the ordinary miss and is not logged.
            if (status != HttpURLConnection.HTTP_NOT_FOUND) {
                LOGGER.log(Level.WARNING, "{0} of {1} at {2} answered HTTP {3}",
                           new Object[]{method, key, baseUrl, status});
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, method + " of " + key + " at " + server.getServerUrl() + " failed", e);
        } finally {
            server.connectionClosed();
        }
        return null;
    }
}
