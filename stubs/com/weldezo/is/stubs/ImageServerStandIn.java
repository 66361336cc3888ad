package com.weldezo.is.stubs;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.Ipp;
import com.weldezo.is.ipp.messages.IppErrorFrame;
import com.weldezo.is.ipp.messages.IppMessage;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.IppVersion;
import com.weldezo.is.ipp.messages.MessageHandler;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqClientConnect;
import com.weldezo.is.ipp.messages.ReqConfigServerRegistry;
import com.weldezo.is.ipp.messages.ReqGetServerInfo;
import com.weldezo.is.ipp.messages.ReqGetServerRegistry;
import com.weldezo.is.ipp.messages.ReqServerShutdown;
import com.weldezo.is.ipp.messages.ResClientConnect;
import com.weldezo.is.ipp.messages.ResGetServerInfo;
import com.weldezo.is.ipp.messages.ResGetServerRegistry;
import com.weldezo.is.ipp.messages.ResServerShutdown;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the image server, a separate native program that is not part of this project. It
 * speaks IPP (com.weldezo.is.ipp.messages) over TCP on a loopback port: each connection starts
 * with ReqClientConnect, which gets a client id; every request is answered in order with the tag
 * it carries, by the handler registered for its class; a request without a handler, or whose
 * handler fails, is answered by an ErrMessage with the failure's stack. This file holds the frame,
 * the session, the server registry (Config* props, ConfigRootPath being the folder images are
 * opened from, ConfigSaveDirectory the one saves write to), its version and start time, and
 * shutdown; other stub files register the handlers for views, rendering and saves.
 * Handlers run on the connections' threads, concurrently.
 * Run: java com.weldezo.is.stubs.ImageServerStandIn [port [imageRootFolder]]
 */
public final class ImageServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(ImageServerStandIn.class.getName());

    public static final int DEFAULT_PORT = 27345;

    /**
     * Answers one request with its reply.
     */
    public interface Handler<R extends OutMessage> {
        InMessage handle(R request) throws Exception;
    }

    /**
     * A failure with the status of the ErrMessage (ErrMessage.Status*) and the properties of its
     * frame; an image that cannot be opened is StatusBadImageAnchor with its FilePath, which the
     * client throws as an IppBadImageAnchorException.
     */
    public static final class Failure extends Exception {
        final int status;
        final IppProp[] props;

        public Failure(int status, String message, IppProp... props) {
            super(message);
            this.status = status;
            this.props = props;
        }
    }

    private final Map<Class<?>, Handler<OutMessage>> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, IppProp> registry = new TreeMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger clientIds = new AtomicInteger();
    private final Date started = new Date();
    private final ServerSocket serverSocket;
    private final Thread acceptor;

    public ImageServerStandIn(int port, File rootFolder) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setRegistry(new IppPropString(IppPropId.ConfigRootPath, rootFolder.getAbsolutePath()));
        setRegistry(new IppPropInt(IppPropId.ConfigTcpPort, getPort()));
        setRegistry(new IppPropString(IppPropId.ConfigHostName, serverSocket.getInetAddress().getHostName()));
        setRegistry(new IppPropString(IppPropId.ConfigTempDirectory, System.getProperty("java.io.tmpdir")));
        setRegistry(new IppPropString(IppPropId.ConfigSaveDirectory, rootFolder.getAbsolutePath()));
        setRegistry(new IppPropInt(IppPropId.ConfigTraceClient, 0));
        register(ReqGetServerRegistry.class, new Handler<ReqGetServerRegistry>() {
            @Override
            public InMessage handle(ReqGetServerRegistry request) {
                return new ResGetServerRegistry(0, getRegistry(), 0);
            }
        });
        register(ReqGetServerInfo.class, new Handler<ReqGetServerInfo>() {
            @Override
            public InMessage handle(ReqGetServerInfo request) throws IOException {
                // the IPP version it speaks, when its classes were built and when it started
                long built = ImageServerStandIn.class.getResource("ImageServerStandIn.class").openConnection().getLastModified();
                return new ResGetServerInfo(0, "stand-in " + IppVersion.HighMajor + '.' + IppVersion.HighMinor,
                                            new Date(built).toString(), started.toString(), 0);
            }
        });
        register(ReqConfigServerRegistry.class, new Handler<ReqConfigServerRegistry>() {
            @Override
            public InMessage handle(ReqConfigServerRegistry request) throws Failure {
                for (IppProp prop : request.props()) {
                    if (!prop.getName().startsWith("Config")) {
                        throw new Failure(ErrMessage.StatusError, "Not a server setting: " + prop.getName());
                    }
                    setRegistry(prop);
                }
                return new ResGetServerRegistry(0, getRegistry(), 0);
            }
        });
        // the handler sets of the other stub files register here
        ImageServerImageRendering.register(this, ImageServerRendering.register(this));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "image-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The folder image paths are resolved in: the setting ConfigRootPath.
     */
    public synchronized File getRootFolder() {
        return new File(((IppPropString) registry.get(IppPropId.ConfigRootPath)).value());
    }

    /**
     * The folder saves write their files in: the setting ConfigSaveDirectory, by default the root
     * folder.
     */
    public synchronized File getSaveFolder() {
        return new File(((IppPropString) registry.get(IppPropId.ConfigSaveDirectory)).value());
    }

    @SuppressWarnings("unchecked")
    public <R extends OutMessage> void register(Class<R> type, Handler<? super R> handler) {
        handlers.put(type, (Handler<OutMessage>) handler);
    }

    private synchronized IppProp[] getRegistry() {
        return registry.values().toArray(new IppProp[registry.size()]);
    }

    private synchronized void setRegistry(IppProp prop) {
        registry.put(prop.id(), prop);
    }

    /**
     * Closes the port and every connection.
     */
    public void stop() {
        closePort();
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    /**
     * The port is free once the acceptor has left accept().
     */
    private void closePort() {
        try {
            serverSocket.close();
            acceptor.join(5000);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Closing the port failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread session = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "image-server-stand-in " + socket.getRemoteSocketAddress());
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOGGER.log(Level.WARNING, "Accepting a connection failed", e);
                }
            }
        }
    }

    /**
     * One connection: the handshake, then requests until the client closes it.
     */
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new DataOutputStream(socket.getOutputStream());
            int clientId = -1;
            byte[] header = new byte[IppMessage.HEADER_SIZE];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                long received = System.currentTimeMillis();
                int tag = Ipp.UnstuffInt(header, 4);
                int messageId = Ipp.UnstuffInt(header, 8);
                byte[] body = new byte[Ipp.UnstuffInt(header, 12)];
                in.readFully(body);
                InMessage reply;
                boolean shutdown = false;
                try {
                    IppMessage request = MessageHandler.allocateMessage(messageId);
                    request.process(Ipp.UnstuffInt(header, 0), tag, body);
                    if (clientId < 0) {
                        clientId = connect(request);
                        reply = new ResClientConnect(clientId, tag);
                    } else if (request instanceof ReqServerShutdown) {
                        LOGGER.info("Shutting down, exit code " + ((ReqServerShutdown) request).exitCode());
                        shutdown = true;
                        closePort();
                        reply = new ResServerShutdown(clientId, tag);
                    } else {
                        reply = dispatch((OutMessage) request);
                    }
                } catch (Exception e) {
                    reply = error(e);
                }
                reply.stuffClientId(clientId);
                reply.stuffTag(tag);
                byte[] head = reply.headBuffer();
                Ipp.StuffLong(head, 16, received);
                out.write(head);
                out.write(reply.bodyBuffer());
                out.flush();
                if (shutdown) {
                    stop();
                }
            }
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                LOGGER.log(Level.WARNING, "Connection failed", e);
            }
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    /**
     * The handshake: a client whose versions include this server's gets the next client id.
     */
    private int connect(IppMessage request) throws Failure {
        if (!(request instanceof ReqClientConnect)) {
            throw new Failure(ErrMessage.StatusError, "ReqClientConnect expected, got " + request.getClass().getSimpleName());
        }
        ReqClientConnect connect = (ReqClientConnect) request;
        if (connect.lowVersionMajor() > IppVersion.HighMajor || connect.versionMajor() < IppVersion.HighMajor) {
            throw new Failure(ErrMessage.StatusError, "Unsupported client version " + connect.versionMajor() + '.' + connect.versionMinor());
        }
        return clientIds.incrementAndGet();
    }

    private InMessage dispatch(OutMessage request) throws Exception {
        Handler<OutMessage> handler = handlers.get(request.getClass());
        if (handler == null) {
            throw new Failure(ErrMessage.StatusUnsupported, request.getClass().getSimpleName() + " is not supported by the image server stand-in");
        }
        return handler.handle(request);
    }

    /**
     * An ErrMessage with a frame for the failure and each of its causes, with the source file and
     * line that raised it.
     */
    private static ErrMessage error(Exception e) {
        if (!(e instanceof Failure)) {
            LOGGER.log(Level.WARNING, "Request failed", e);
        }
        List<IppErrorFrame> stack = new ArrayList<>();
        for (Throwable t = e; t != null; t = t.getCause()) {
            List<IppProp> props = new ArrayList<>();
            if (t instanceof Failure) {
                props.addAll(Arrays.asList(((Failure) t).props));
            }
            if (t.getStackTrace().length > 0) {
                props.add(new IppPropString(IppPropId.SourceFileName, t.getStackTrace()[0].getFileName()));
                props.add(new IppPropInt(IppPropId.LineNumber, t.getStackTrace()[0].getLineNumber()));
            }
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            stack.add(new IppErrorFrame(message, props.toArray(new IppProp[props.size()])));
        }
        int status = e instanceof Failure ? ((Failure) e).status : ErrMessage.StatusError;
        return new ErrMessage(0, status, stack.toArray(new IppErrorFrame[stack.size()]), 0);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Closing a connection failed", e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File rootFolder = new File(args.length > 1 ? args[1] : ".");
        ImageServerStandIn server = new ImageServerStandIn(port, rootFolder);
        System.out.println("Image server stand-in on port " + server.getPort() + ", images in " + server.getRootFolder());
        try {
            server.acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
