/*
 * Client side of the protocol: an InvocationHandler for a dynamic proxy that turns interface calls
 * into invocation requests over connections taken from a factory. On the first call, or whenever a
 * reply's version string differs from the one last seen, connect sends a WSDL request and stores
 * the returned version. It then parses the WSDL from the server and rebuilds the ClientMappings
 * and the QName serializer. Calls share these fields under a PromotableReadWriteLock: each call
 * holds it entered, and a rebuild promotes it to locked. A version mismatch leads to a reconnect
 * and a resend, with three retries before RemoteConnectionError.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.util.SchemaUtils;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.PromotableReadWriteLock;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SOAP-like scheme. The server returns back its version (md5). If it matches, the data is returned directly,
 * otherwise we load the wsdl once again and re-send the request.
 */
public class ServiceInvocationHandler implements InvocationHandler {
    @SuppressWarnings({"DesignForExtension"})
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ServiceInvocationHandler.class.getName());

    /**
     * Stands in when a proxied method has no parameters and the proxy passes null for args, so
     * ServiceRequest always gets an array.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * Resolved once in the static block, so invoke can answer toString locally without any
     * connection.
     */
    private static final Method toStringMethod;

    @NotNull
    private final PromotableReadWriteLock lock = new PromotableReadWriteLock();
    @NotNull
    private final Factory<ServiceConnection> connectionFactory;
    @NotNull
    private final QName qName;
    @NotNull
    private final Class<?> serviceInterface;
    @NotNull
    private final Map<QName, SerializerBuilderTemplate<?>> customTemplates;

    // allocated in connect()
    @Nullable
    private ClientMappings clientMappings;
    /**
     * Assigned only in connectUnguarded, so sendRequest and getResponse depend on invokeUnguarded
     * having connected first.
     */
    @NotNull
    private Serializer<QName> qNameSerializer;
    /**
     * The version from the last WSDL reply, compared with the version that starts each invocation
     * reply.
     */
    @Nullable
    private String serviceVersion;

    static {
        try {
            toStringMethod = Object.class.getMethod("toString");
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    @NotNull
    public static ServiceInvocationHandler serviceInvocationHandler(
            @NotNull QName qName,
            @NotNull Class<?> serviceInterface,
            @NotNull Factory<ServiceConnection> connectionFactory) {
        // This overload uses an empty map of custom templates.
        Map<QName, SerializerBuilderTemplate<?>> customTemplates = CollectionUtil.map();
        return serviceInvocationHandler(qName, serviceInterface, connectionFactory, customTemplates);
    }

    @NotNull
    public static ServiceInvocationHandler serviceInvocationHandler(
            @NotNull QName qName,
            @NotNull Class<?> serviceInterface,
            @NotNull Factory<ServiceConnection> connectionFactory,
            @NotNull Map<QName, SerializerBuilderTemplate<?>> customTemplates) {
        return new ServiceInvocationHandler(qName, serviceInterface, connectionFactory, customTemplates);
    }

    @Override
    public Object invoke(
            Object proxy,
            @NotNull Method method,
            @Nullable Object[] args) throws RemoteConnectionError {
        // Only toString is answered locally; equals, hashCode and every other method go through
        // invokeUnguarded.
        if (toStringMethod.equals(method)) {
            return serviceInterface + "[" + qName + "]";
        }

        // Each call holds the lock in its entered state for its whole run, and connect() promotes
        // it when mappings must be rebuilt. If enter is interrupted, the interrupt flag is
        // restored and the call fails without entering the lock.
        lockEnter();
        try {
            // Starting at 3 means that one call sends at most four requests: at retry counts 3, 2,
            // 1 and then 0, where a fourth mismatch throws.
            return invokeUnguarded(method, args, 3);
        } finally {
            lockLeave();
        }
    }

    private void lockLeave() {
        lock.leave();
    }

    private void lockEnter() {
        try {
            lock.enter();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.log(Level.FINER, "Thread interrupted", e);
            throw new IllegalStateException("Interrupted while entering the lock", e);
        }
    }

    @SuppressWarnings({"ChainedMethodCall"})
    private ServiceInvocationHandler(
            @NotNull QName qName,
            @NotNull Class<?> serviceInterface,
            @NotNull Factory<ServiceConnection> connectionFactory,
            @NotNull Map<QName, SerializerBuilderTemplate<?>> customTemplates) {
        this.qName = qName;
        this.serviceInterface = serviceInterface;
        this.connectionFactory = connectionFactory;
        this.customTemplates = CollectionUtil.immutable(customTemplates);
    }

    private Object invokeUnguarded(
            Method method,
            Object[] args,
            int retryCount) throws RemoteConnectionError {
        // Connects lazily on the first call. If connect throws before the mappings are built on
        // that first call, they stay null, so the next call tries again.
        if (clientMappings == null) {
            connect();
        }

        Object[] nullSafeArgs = args == null ? EMPTY_ARGS : args;
        assert clientMappings != null;
        InvocationMapping mapping = clientMappings.getInvocationMapping(method);
        ServiceRequest request = ServiceRequest.serviceRequest(mapping.requestName, nullSafeArgs);

        // This connection is taken for the invocation alone, separate from the one that connect
        // used for the WSDL.
        ServiceConnection connection = connectionFactory.getProduct();
        sendRequest(mapping, request, connection);

        DataInput in;
        String version;
        try {
            in = connection.getInput();
            // The server writes its version first, so it is read before deciding whether the body
            // can be decoded with the current mappings.
            version = in.readUTF();
        } catch (IOException e) {
            throw new RemoteConnectionError("Unable to read response from " + connection.getLocation(), e);
        }
        if (version.equals(serviceVersion)) {
            return getResponse(mapping, in, connection);
        } else {
            if (retryCount > 0) {
                // On a mismatch the rest of this reply is left unread, and the request is rebuilt
                // from the new mappings, because request names and serializers may have changed.
                // The original args are passed so the null handling runs again.
                connect();
                return invokeUnguarded(method, args, retryCount - 1);
            } else {
                // serviceVersion here is the version from the most recent connect.
                throw new RemoteConnectionError("Unexpected service version. Expected: " +
                        serviceVersion + ", actual: " + version, null);
            }
        }
    }

    private Object getResponse(
            InvocationMapping mapping,
            DataInput in,
            ServiceConnection connection) throws RemoteConnectionError {
        try {
            QName qName = qNameSerializer.load(in);
            // Checked only when assertions are enabled; otherwise a different name is ignored and
            // the body is decoded with this mapping's serializer.
            assert mapping.responseName.equals(qName);

            ServiceResponse response = mapping.responseSerializer.load(in);
            return response.data;
        } catch (IOException e) {
            throw new RemoteConnectionError("Unable to deserialize response from " + connection.getLocation(), e);
        }
    }

    private void sendRequest(
            InvocationMapping mapping,
            ServiceRequest request,
            ServiceConnection connection) throws RemoteConnectionError {
        try {
            // The write order is the type byte, then the request QName, then the body, which is
            // the order in which ServiceEndpoint.service and invoke read them.
            DataOutput out = connection.getOutput();
            // invocation request
            out.writeByte(67);
            qNameSerializer.store(mapping.requestName, out);
            mapping.requestSerializer.store(request, out);
        } catch (IOException e) {
            throw new RemoteConnectionError("Unable to serialize request for " + connection.getLocation(), e);
        }
    }

    @Override
    @NotNull
    public String toString() {
        // Differs from the proxy's own toString answer in invoke, which shows the interface and
        // the service name.
        return connectionFactory + "->" + qName;
    }

    /**
     * Only a thread whose promotion succeeds rebuilds the mappings, then drops back to the entered
     * state; any other thread yields instead. An interrupt restores the flag and fails the call; it
     * is no connection error, so no balancer blacklists the server for it.
     */
    private void connect() throws RemoteConnectionError {
        try {
            if (lock.promoteToLocked()) {
                try {
                    connectUnguarded();
                } finally {
                    // Demoting in finally returns the caller to the entered state even when the
                    // rebuild throws, so the lockLeave in invoke stays balanced.
                    lock.demoteToEntered();
                }
            } else {
                lock.yield();
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.FINER, "Interrupted", e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while connecting to remote service", e);
        }
    }

    @SuppressWarnings({"AssignmentToNull"})
    private void connectUnguarded() throws RemoteConnectionError {
        ServiceConnection connection = connectionFactory.getProduct();
        try {
            DataOutput output = connection.getOutput();
            // WSDL request
            output.writeByte(68);

            DataInput input = connection.getInput();
            // The server sends its version and then the WSDL text in StringSerializer form, which
            // is the same reply ServiceEndpoint.getWSDL produces.
            serviceVersion = input.readUTF();
            String wsdl = StringSerializer.stringSerializer().load(input);
            Reader wsdlReader = new StringReader(wsdl);

            // The mappings are built from the WSDL that the server sent, so client and server work
            // from the same definition whose digest is the version.
            Definition definition = SchemaUtils.loadWsdl(wsdlReader);
            ServiceFactory serviceFactory = new ServiceFactory(definition, customTemplates, serviceInterface);

            clientMappings = serviceFactory.buildClientMappings(qName, serviceInterface);
            // The QName serializer is replaced together with the mappings, so both follow the same
            // WSDL.
            qNameSerializer = clientMappings.getSerializer(Mappings.QNAME);
        } catch (IOException e) {
            throw new RemoteConnectionError("Unable to connect to remote service " + connection, e);
        } catch (WSDLException e) {
            throw new RemoteConnectionError("Unable to connect to remote service " + connection, e);
        }
    }
}
