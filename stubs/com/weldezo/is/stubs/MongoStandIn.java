package com.weldezo.is.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

/**
 * Stand-in for MongoDB, the catalog database server (catalog.mongo.MongoCatalogAccessor), which
 * this machine lacks: de.bwaldvogel's mongo-java-server with its in-memory backend, speaking the
 * MongoDB wire protocol on a loopback port. The data lasts as long as the process.
 * Run: java com.weldezo.is.stubs.MongoStandIn [port]
 */
public final class MongoStandIn {

    /**
     * @param port 0 for a free one (MongoServer.getLocalAddress() tells which)
     */
    public static MongoServer start(int port) {
        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        final MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        final InetSocketAddress address = server.getLocalAddress();
        System.out.println("MongoDB stand-in listening on " + address.getHostString() + ':' + address.getPort());
    }

    private MongoStandIn() {
    }
}
