/*
 * Serves the cache calls from an in-memory map keyed "client/company/key", so nothing survives
 * stop(). PUT stores the body with its lastModified. GET returns 8 big-endian bytes of
 * lastModified followed by the data. POST changes only lastModified. /ping reports the shard range
 * fixed at construction, 0.0 to 1.0 when main gets fewer than three arguments.
 */
package com.weldezo.is.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the central cache server, a separate server program that is not part of this
 * project. It answers what CacheServerAccessBean and CacheServerBlacklistHandler call, over HTTP on
 * a loopback port: GET /ping with its shard range, and /cache?client=..&company=..&key=..&lastModified=..
 * (GET: last-modified time and data, or 404; PUT: stores the body; POST: sets the last-modified
 * time). Entries are kept in memory.
 * Run: java com.weldezo.is.stubs.CacheServerStandIn [port [shardRangeLow shardRangeHigh]]
 */
public final class CacheServerStandIn implements HttpHandler {
    private static final class Entry {
        final byte[] data;
        volatile long lastModified;

        Entry(byte[] data, long lastModified) {
            this.data = data;
            this.lastModified = lastModified;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final double shardRangeLow;
    private final double shardRangeHigh;
    private final HttpServer server;

    public CacheServerStandIn(int port, double shardRangeLow, double shardRangeHigh) throws IOException {
        this.shardRangeLow = shardRangeLow;
        this.shardRangeHigh = shardRangeHigh;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        byte[] reply = new byte[0];
        if (path.equals("/ping")) {
            reply = ("Shard range low: " + shardRangeLow + "\nShard range high: " + shardRangeHigh + "\n").getBytes("UTF-8");
        } else if (path.equals("/cache")) {
            final String id = query.get("client") + '/' + query.get("company") + '/' + query.get("key");
            final Entry entry = entries.get(id);
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    entries.put(id, new Entry(IOUtils.toByteArray(exchange.getRequestBody()),
                                              Long.parseLong(query.get("lastModified"))));
                    break;
                case "GET":
                    if (entry == null) {
                        status = 404;
                    } else {
                        reply = ByteBuffer.allocate(8 + entry.data.length).putLong(entry.lastModified).put(entry.data).array();
                    }
                    break;
                case "POST":
                    if (entry == null) {
                        status = 404;
                    } else {
                        entry.lastModified = Long.parseLong(query.get("lastModified"));
                    }
                    break;
                default:
                    status = 405;
            }
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        final CacheServerStandIn server = args.length > 2 ?
                new CacheServerStandIn(port, Double.parseDouble(args[1]), Double.parseDouble(args[2])) :
                new CacheServerStandIn(port, 0.0, 1.0);
        System.out.println("Cache server stand-in on port " + server.getPort());
    }
}
