/*
 * Spring bean that exposes a ServiceEndpoint over HTTP. Spring sets the properties, and then
 * afterPropertiesSet builds the endpoint from the WSDL resource. If attributeName is set, it also
 * stores a LocalServiceEndpointInvoker under that servlet context attribute. handleRequest strips
 * the bean name from the handler-mapped path: an empty remainder passes the request body to the
 * endpoint, while "/wsdl" returns the WSDL without the version prefix.
 */
package com.weldezo.is.remoting.spring;

import com.weldezo.is.remoting.LocalServiceEndpointInvoker;
import com.weldezo.is.remoting.ServiceEndpoint;
import com.weldezo.is.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.servlet.HandlerMapping;

public class ServiceExporter<T> implements
        HttpRequestHandler,
        InitializingBean,
        BeanNameAware,
        ServletContextAware {
    @SuppressWarnings({"DesignForExtension"})
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ServiceExporter.class.getName());

    /**
     * This path suffix after the bean name selects the plain WSDL download.
     */
    private static final String WSDL_PATH = "/wsdl";
    private ServiceEndpoint<T> endpoint;
    /**
     * Set by Spring through setBeanName; getNetPath treats it as the prefix of the handler-mapped
     * path.
     */
    @NotNull
    private String name;

    private QName serviceName;
    private String attributeName;
    private ServletContext servletContext;
    private T target;
    private Class<T> targetInterface;
    private Resource wsdlLocation;

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setServiceName(QName serviceName) {
        this.serviceName = serviceName;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void setTarget(@NotNull T target) {
        this.target = target;
    }

    public void setTargetInterface(Class<T> targetInterface) {
        this.targetInterface = targetInterface;
    }

    public void setWsdlLocation(Resource wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public void setBeanName(String name) {
        this.name = name;
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        DataOutput out = new DataOutputStream(response.getOutputStream());

        // For example, a bean named "/calc" gets "" for the path "/calc" and "/wsdl" for the path
        // "/calc/wsdl".
        String path = getNetPath(request);
        if (path.isEmpty()) {
            DataInput in = new DataInputStream(request.getInputStream());
            // The response body is whatever service writes: the version string, then the
            // invocation reply or the WSDL.
            endpoint.service(in, out);
        } else if (WSDL_PATH.equals(path)) {
            getWsdl(out);
        } else {
            // Nothing has been written to the response yet when this is thrown.
            throw new ServletException("Invalid path: " + path);
        }
    }

    public void afterPropertiesSet() throws IOException, WSDLException {
        try {
            // This check runs only with assertions enabled.
            assert targetInterface.isInstance(target) : target.getClass() +
                    " is not an instance of " + targetInterface;
            endpoint = ServiceEndpoint.serviceEndpoint(wsdlLocation.getURL(), serviceName, target, targetInterface);

            if (attributeName != null) {
                // Other code in the web application can look up the invoker in the servlet context
                // by attributeName.
                servletContext.setAttribute(attributeName, new LocalServiceEndpointInvoker(endpoint));
            }
            LOGGER.log(Level.INFO, "Exported local service: " + serviceName);
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable e) {
            String message = "Failed to create service exporter for: " + serviceName;
            LOGGER.log(Level.SEVERE, message, e);
            throw new BeanCreationException(message, e);
        }
    }

    private String getNetPath(HttpServletRequest request) {
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        // Checked only with assertions enabled; otherwise the first name.length() characters are
        // cut off whatever they are.
        assert path.startsWith(name);
        return path.substring(name.length());
    }

    private void getWsdl(DataOutput output) throws IOException {
        // 68 is the WSDL request type
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[]{68}));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        endpoint.service(in, out);

        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);

        DataInput input = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        // skip the service version
        input.readUTF();
        // Copies what follows the version, which is the WSDL as StringSerializer wrote it.
        IOUtil.copy(input, output);
    }
}
