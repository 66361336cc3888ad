package com.weldezo.is.cacheserver.shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Every time run() is called:
 * - For each server to check:
 * - connect to the server's ping endpoint
 * - if the connection is good and returns HTTP 200 it is active
 * - otherwise, if the connection is valid but we did not get HTTP 200 or it throws an exception it becomes not active
 * - the server is not available when the check for connect throws an IOException.  In these cases, we get a different
 * exception depending on how the system and the server are down, some of which are:
 * * java.net.NoRouteToHostException (which is an IOException)
 * * java.net.SocketTimeoutException (which is an IOException)
 * * java.net.ConnectException (which is an IOException)
 */


@SuppressWarnings({"HardcodedFileSeparator", "ProhibitedExceptionThrown", "ProhibitedExceptionDeclared"})
public class CacheServerBlacklistHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(CacheServerBlacklistHandler.class.getName());

    private static final Runtime RUNTIME = Runtime.getRuntime();

    private static final String LIVE_CHECK_URL = "ping";
    private static final String SHARD_RANGE_LOW = "Shard range low:";
    private static final String SHARD_RANGE_HIGH = "Shard range high:";

    private final CacheServerAccess cacheServerAccess;
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxOverlap;

    // Both timeouts are in milliseconds as HttpURLConnection takes them. A value of 0 means
    // waiting without limit.
    public CacheServerBlacklistHandler(@NotNull CacheServerAccess cacheServerAccess, int connectTimeout, int readTimeout, int maxOverlap) {
        this.cacheServerAccess = cacheServerAccess;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxOverlap = maxOverlap;
    }

    @Override
    public void run() {
        // get serverConnectionList
        List<CacheServerConnection> serverConnectionList = cacheServerAccess.getCacheServerList();
        // walk over the connections
        for (CacheServerConnection connection: serverConnectionList) {
            // for active connections
            if (connection.isActive()) {
            // call CacheServerBlacklistHandler.blackListIfNotResponding, which sends HTTP request to serverConnection at a known URL endpoint
                blackListIfNotResponding(connection);
            } else {
                // for all inactive blacklisted connections, call CacheServerBlacklistHandler.unblackListIfResponding, which sends HTTP request to serverConnection at a known URL endpoint
                unblackListIfResponding(connection);
            }
            // This runs for every server, active or not, after its ping. It only logs.
            checkForOverload(connection);
        }
    }

    void blackListIfNotResponding(CacheServerConnection serverConnection) {
        final String checkUrl = getLiveCheckUrl(serverConnection);
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(checkUrl).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // 200 => alive, everything else => blacklisted
            final int result = connection.getResponseCode();
            byte[] response = retrieveData(connection, result);
            if (result == HttpURLConnection.HTTP_OK) {
                // A 200 response keeps the server active and only refreshes its shard range from
                // the body.
                setShardRange(serverConnection, response);
            } else {
                LOGGER.log(Level.WARNING, "Blacklisting server {0} because it returned HTTP status {1}", new Object[]{serverConnection.getServerUrl(), result});
                serverConnection.setIsActive(false);
            }
        } catch (IOException ex) { // Catch IOException to catch all net related exceptions and cases when network is down
            LOGGER.log(Level.WARNING, "Blacklisting server {0} because it failed with exception {1}", new Object[] {serverConnection.getServerUrl(), ex});
            serverConnection.setIsActive(false);
        }
    }

    void unblackListIfResponding(CacheServerConnection serverConnection) {
        final String checkUrl = getLiveCheckUrl(serverConnection);
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(checkUrl).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            final int result = connection.getResponseCode();
            final byte[] response = retrieveData(connection, result);
            if (result == HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.INFO, "Reenabling server {0}", serverConnection.getServerUrl());
                // The range is updated before the server is marked active again. Any status other
                // than 200 leaves it blacklisted until the next run.
                setShardRange(serverConnection, response);
                serverConnection.setIsActive(true);
            }
        } catch (IOException ex) {
            // we will get exceptions when the server is not running at all. Swallow them and wait for
            // the next check.
            LOGGER.log(Level.INFO, "Encountered exception {0} when checking whether to unblacklist server {1}", new Object[] {ex, serverConnection.getServerUrl()});
        }
    }

    /**
     * Logs a warning when the number of concurrent connections to the server reaches or exceeds the limit.
     * This is just for monitoring; it does not change the server's active state.
     */
    void checkForOverload(CacheServerConnection serverConnection) {
        if (serverConnection.getNumConnections() >= maxOverlap) {
            LOGGER.log(Level.WARNING, "Number of connections ({0}) to cache server {1} has hit or exceeded the limit", new Object[]{serverConnection.getNumConnections(), serverConnection.getServerUrl()});
        }
    }

    /**
     * Builds the URL of the server's ping endpoint.
     */
    static String getLiveCheckUrl(CacheServerConnection connection) {
        String serverUrl = connection.getServerUrl();
        if (serverUrl.endsWith("/")) {
            serverUrl = serverUrl + LIVE_CHECK_URL;
        } else {
            serverUrl = serverUrl + '/' + LIVE_CHECK_URL;
        }
        return serverUrl;
    }

    private byte[] retrieveData(HttpURLConnection connection, int status) throws IOException {
        final InputStream in;
        // following the HttpURLConnection API, this section does an alternative read from either getErrorStream or getInputStream, depending on the status code
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            in = connection.getErrorStream();
        } else {
            in = connection.getInputStream();
        }
        if (in == null) {
            return new byte[0];
        }
        try {
            // the response is buffered in memory
            final int contentLength = connection.getContentLength();

            // contentLenght is unknown (= -1) if there's no content-length HTTP header in the response.
            int bufferLength = contentLength >= 0 ? contentLength + 1 : 1000; // adding a character to prevent array re-sizing
            byte[] buffer = new byte[bufferLength];
            int offset = 0;
            for (;;) {
                if (offset >= bufferLength) {
                    // Grows by half plus one, for example 1000 -> 1501, so the buffer always has
                    // room before the next read.
                    final int newLength = (int)((double)bufferLength * 1.5 + 1);
                    buffer = Arrays.copyOf(buffer, newLength);
                    bufferLength = newLength;
                }
                int br = in.read(buffer, offset, bufferLength - offset);
                if (br == -1) {
                    if (offset < bufferLength) {
                        // Trims the buffer to the bytes actually read, so callers get no trailing
                        // zero bytes.
                        buffer = Arrays.copyOf(buffer, offset);
                    }
                    break;
                }
                offset += br;
            }

            return buffer;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void setShardRange(CacheServerConnection serverConnection, byte[] response) {
        try {
            // These defaults apply when the response has no matching lines, so a server reporting
            // nothing is given the full 0..1 range.
            double shardRangeLow = 0.0;
            double shardRangeHigh = 1.0;
            String text = new String(response);
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(SHARD_RANGE_LOW)) {
                    String numString = line.substring(SHARD_RANGE_LOW.length());
                    // The text after the prefix may keep a leading space, for example "Shard range
                    // low: 0.25". parseDouble ignores surrounding whitespace and yields 0.25.
                    shardRangeLow = Double.parseDouble(numString);
                } else if (line.startsWith(SHARD_RANGE_HIGH)) {
                    String numString = line.substring(SHARD_RANGE_HIGH.length());
                    shardRangeHigh = Double.parseDouble(numString);
                }
            }
            // Each bound must lie in 0..1. Otherwise neither bound is applied and the previous
            // range stays.
            if (shardRangeLow >= 0.0 && shardRangeLow <= 1.0 && shardRangeHigh >= 0.0 && shardRangeHigh <= 1.0) {
                serverConnection.setShardRangeLow(shardRangeLow);
                serverConnection.setShardRangeHigh(shardRangeHigh);
            } else {
                LOGGER.log(Level.SEVERE, "Invalid low and high shard values of {0} and {1} for server {2}", new Object[] {shardRangeLow, shardRangeHigh, serverConnection.getServerUrl()});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to extract shard values from Server {0} because it failed with exception {1}", new Object[] {serverConnection.getServerUrl(), ex});
        }
    }
}
