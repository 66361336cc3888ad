/*
 * Serves one target object over a binary request and reply protocol that is described by a WSDL
 * document. A static factory builds ServiceMappings from the WSDL and the service interface. The
 * instance keeps those mappings, the target, and the MD5 hex of the WSDL bytes as its version.
 * service reads a one-byte request type and writes the version before it handles the request. It
 * then either calls the target by reflection or sends back the WSDL text, and clients compare the
 * version with their own to detect a changed WSDL.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.util.StringUtil;
import com.weldezo.is.util.net.UrlUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @noinspection ClassNamingConvention, ClassWithTooManyDependencies
 */
public class ServiceEndpoint<T> {
    @NotNull
    private final URL wsdlLocation;
    @NotNull
    private final String serviceVersion;
    @NotNull
    private final T target;
    @NotNull
    private final Serializer<QName> qNameSerializer;
    @NotNull
    private final ServiceMappings serviceMappings;

    @SuppressWarnings({"DesignForExtension"})
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ServiceEndpoint.class.getName());

    /**
     * The constructor reads the WSDL bytes from the URL to compute the version, so an unreachable
     * location also fails there with IOException.
     */
    @NotNull
    public static <T> ServiceEndpoint<T> serviceEndpoint(
            @NotNull URL wsdlLocation,
            @NotNull QName serviceName,
            @NotNull T target,
            @NotNull Class<T> serviceInterface) throws IOException, WSDLException {
        ServiceFactory factory = new ServiceFactory(wsdlLocation, serviceInterface);
        ServiceMappings serviceMappings = factory.buildServiceMappings(serviceName, serviceInterface);

        return new ServiceEndpoint<T>(wsdlLocation, target, serviceMappings);
    }

    /**
     * This factory differs from the one above only in handing customTemplates to ServiceFactory.
     */
    @NotNull
    public static <T> ServiceEndpoint<T> serviceEndpoint(
            @NotNull URL wsdlLocation,
            @NotNull QName serviceName,
            @NotNull T target,
            @NotNull Class<T> serviceInterface,
            @NotNull Map<QName, SerializerBuilderTemplate<?>> customTemplates) throws IOException, WSDLException {
        ServiceFactory factory = new ServiceFactory(wsdlLocation, customTemplates, serviceInterface);
        ServiceMappings serviceMappings = factory.buildServiceMappings(serviceName, serviceInterface);

        return new ServiceEndpoint<T>(wsdlLocation, target, serviceMappings);
    }

    public void service(
            @NotNull DataInput in,
            @NotNull DataOutput out) throws IOException {
        byte requestType = in.readByte();
        // The version is written before the type is checked, so even an unknown type leaves it on
        // the stream before the AssertionError.
        out.writeUTF(serviceVersion);

        switch (requestType) {
            // invocation request
            case 67:
                invoke(in, out);
                break;

            // WSDL request
            case 68:
                getWSDL(out);
                break;

            default:
                throw new AssertionError(requestType);
        }
    }

    private ServiceEndpoint(
            @NotNull URL wsdlLocation,
            @NotNull T target,
            @NotNull ServiceMappings serviceMappings) throws IOException {
        this.wsdlLocation = wsdlLocation;
        // Any change to any byte of the WSDL gives a new version, which makes
        // ServiceInvocationHandler clients reconnect and rebuild their mappings.
        serviceVersion = DigestUtils.md5Hex(UrlUtil.getBytes(wsdlLocation));
        this.target = target;

        // The QName serializer comes from the same mappings as the invocation mappings, so names
        // are encoded the way a client built from this WSDL reads them.
        qNameSerializer = serviceMappings.getSerializer(Mappings.QNAME);
        this.serviceMappings = serviceMappings;
    }

    private void getWSDL(DataOutput out) throws IOException {
        // The WSDL is fetched from its URL on each request, while the version was computed once at
        // construction.
        String wsdl = UrlUtil.getText(wsdlLocation);
        StringSerializer.stringSerializer().store(wsdl, out);
    }

    @SuppressWarnings({"unchecked", "OverlyComplexMethod"})
    private void invoke(DataInput in, DataOutput out) throws IOException {
        // An invocation on the wire is the request QName and then the request body in that
        // mapping's format; the reply is the response QName and then the response body.
        QName requestName = qNameSerializer.load(in);
        InvocationMapping mapping = serviceMappings.getInvocationMapping(requestName);
        ServiceRequest request = mapping.requestSerializer.load(in);

        try {
            // The arguments are formatted by toString below, so a call logs as, for example,
            // echo("hi", 3).
            LOGGER.log(Level.FINE, requestName + "(" + toString(request.getArgs()) + ')');
            Object result = mapping.method.invoke(target, request.getArgs());

            ServiceResponse response = ServiceResponse.serviceResponse(mapping.responseName, result);
            qNameSerializer.store(mapping.responseName, out);
            mapping.responseSerializer.store(response, out);
        } catch (InvocationTargetException e) {
            // An exception thrown by the target method surfaces here as an AssertionError that
            // wraps the InvocationTargetException, so nothing follows the version on the stream
            // for that call.
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Joins the arguments with ", " and quotes String values with '"'. For example, {"a", 1, null}
     * gives "a", 1, null, because null is not a String and prints as null. The last separator is
     * trimmed, so an empty array gives "".
     */
    private static String toString(Object[] args) {
        String separator = ", ";
        StringBuilder result = new StringBuilder();
        for (Object arg : args) {
            String argStr = String.valueOf(arg);
            if (arg instanceof String) {
                result.append(StringUtil.quote(argStr, '"'));
            } else {
                result.append(argStr);
            }
            result.append(separator);
        }

        if (result.length() > 0) {
            result.setLength(result.length() - separator.length());
        }
        return result.toString();
    }
}
