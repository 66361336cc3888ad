/*
 * Binds one UDP socket to this node's address and starts a daemon thread that receives datagrams
 * until the socket is closed. Each datagram from a configured peer is decoded as a type id byte
 * plus that type's serialized packet and handed to the listener, and datagrams from any other
 * address are dropped. Sending writes the same layout into one datagram, and broadcastPacket does
 * this for each peer in turn. Packets that arrive before setListener is called are decoded and
 * then discarded, and destroy closes the socket, which ends the receive loop.
 */
package com.weldezo.is.cache.clustering.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cluster's packets, as UDP datagrams (type id byte, then the packet's serialized form) between
 * this node's address and its configured peers. A thread receives the packets and hands them to the
 * {@link CacheServiceListener}. Peers fetch entries over HTTP from the address their packets come
 * from, so a node's cluster port is also its HTTP port.
 */
public class ClusterNetwork {
    private static final Logger LOGGER = Logger.getLogger(ClusterNetwork.class.getName());
    /**
     * Size of the receive buffer; DatagramSocket discards whatever part of a longer datagram does
     * not fit.
     */
    private static final int MAX_PACKET_SIZE = 1024;

    @NotNull
    private final DatagramSocket socket;
    @NotNull
    private final List<InetSocketAddress> peers = new ArrayList<InetSocketAddress>();
    /**
     * Volatile because it is set on the caller's thread and read on the receive thread.
     */
    @Nullable
    private volatile CacheServiceListener listener;

    /**
     * @param address this node's host:port
     * @param peers   the peers' host:port, comma separated; empty for none
     */
    public ClusterNetwork(@NotNull String address, @NotNull String peers) throws IOException {
        // For example "h1:7001, ,h2:7002" gives two peers; an empty string, which split returns as
        // one empty part, gives none.
        for (String peer : peers.split(",")) {
            if (!peer.trim().isEmpty()) {
                this.peers.add(socketAddress(peer.trim()));
            }
        }
        socket = new DatagramSocket(socketAddress(address));
        final Thread receiver = new Thread("cluster network " + address) {
            @Override
            public void run() {
                receive();
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    @NotNull
    private static InetSocketAddress socketAddress(@NotNull String hostPort) {
        // Splits at the last colon, so "h1:7001" gives host h1 and port 7001; a string with no
        // colon makes substring throw StringIndexOutOfBoundsException.
        final int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    void setListener(@NotNull CacheServiceListener listener) {
        this.listener = listener;
    }

    @NotNull
    public List<InetSocketAddress> getHosts() {
        return Collections.unmodifiableList(peers);
    }

    public int getNumPeers() {
        return peers.size();
    }

    /**
     * @return whether the packet was sent to at least one peer
     */
    public <T extends ClusterPacket> boolean broadcastPacket(@NotNull ClusterPacketType<T> type, @NotNull T packet) {
        boolean sent = false;
        for (InetSocketAddress peer : peers) {
            // Uses |= rather than || so that every peer is sent to, even after one send has
            // already succeeded.
            sent |= sendPacket(peer, type, packet);
        }
        return sent;
    }

    public <T extends ClusterPacket> boolean sendPacket(@NotNull SocketAddress to, @NotNull ClusterPacketType<T> type,
                                                        @NotNull T packet) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(type.id());
            type.packetSerializer().store(packet, out);
            final byte[] data = buffer.toByteArray();
            // A true result only means the datagram was handed to the socket, since UDP gives no
            // word of delivery.
            socket.send(new DatagramPacket(data, data.length, to));
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to send a cluster packet to " + to, e);
            return false;
        }
    }

    private void receive() {
        final byte[] buffer = new byte[MAX_PACKET_SIZE];
        while (!socket.isClosed()) {
            final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                // The sender must equal a configured peer's resolved address and port exactly.
                if (!peers.contains(datagram.getSocketAddress())) {
                    continue;
                }
                final DataInputStream in =
                        new DataInputStream(new ByteArrayInputStream(buffer, 0, datagram.getLength()));
                // readByte is signed, so ids above 127 come out negative and map to UNKNOWN, like
                // any id past the end of the list.
                final int id = in.readByte();
                final ClusterPacketType<?> type = id >= 0 && id < ClusterPacketType.VALUE_LIST.size() ?
                        ClusterPacketType.VALUE_LIST.get(id) : ClusterPacketType.UNKNOWN;
                final ClusterPacket packet = type.packetSerializer().load(in);
                // Read once into a local variable so that the null check and the call use the same
                // listener.
                final CacheServiceListener receiver = listener;
                if (receiver != null) {
                    receiver.packetReceived(datagram.getSocketAddress(), type, packet);
                }
            } catch (IOException e) {
                // Closing the socket makes a blocked receive throw; that expected failure is not
                // logged, and the loop then ends.
                if (!socket.isClosed()) {
                    LOGGER.log(Level.WARNING, "Failed to receive a cluster packet", e);
                }
            }
        }
    }

    public void destroy() {
        socket.close();
    }
}
