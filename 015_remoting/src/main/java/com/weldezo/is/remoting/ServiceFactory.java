/*
 * Builds the client and service mappings of a service from a WSDL and its Java interface. The
 * constructor loads the WSDL's schemas and gathers type templates from ServiceClassScanner, with
 * custom templates added on top. Each build call then adds a wrapper template for every
 * operation's request and response type and runs a SchemaProcessor over all the templates. It then
 * pairs each operation with the method that ServiceUtil.serviceMethods lists under the operation's
 * name. The wrapper serializers store a request's arguments, or a response's single value, one
 * element after another in the order the schema's sequence reports them.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.remoting.builders.SerializerBuilder;
import com.weldezo.is.remoting.builders.SerializerBuilderAdapter;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplate;
import com.weldezo.is.remoting.templates.SerializerBuilderTemplateAdapter;
import com.weldezo.is.remoting.util.SchemaUtils;
import com.weldezo.is.remoting.util.ServiceClassScanner;
import com.weldezo.is.remoting.util.ServiceUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.jetbrains.annotations.NotNull;

/**
 * Pairs the operations of a WSDL port type with the methods of a service interface. The WSDL serves as the schema
 * of the values and their order only: each operation's input and output message is one part, a document element
 * of a named type whose sequence holds the arguments, or the result (none for a void method). The types the
 * interface reaches get templates from ServiceClassScanner, named as it names them; custom templates replace
 * them.
 */
public class ServiceFactory {

  @NotNull
  private final Definition definition;

  @NotNull
  private final XmlSchemaCollection schemaCollection;

  /**
   * Scanned templates by type name, with the custom ones in place of any scanned template of the
   * same name; buildMappings copies it so the wrapper templates of one build never stay in it.
   */
  @NotNull
  private final Map<QName, SerializerBuilderTemplate<?>> templates;

  public ServiceFactory(@NotNull URL wsdlLocation, @NotNull Class<?> serviceInterface) throws WSDLException {
    this(SchemaUtils.loadWsdl(wsdlLocation), CollectionUtil.<QName, SerializerBuilderTemplate<?>>map(),
         serviceInterface);
  }

  public ServiceFactory(@NotNull URL wsdlLocation,
                        @NotNull Map<QName, SerializerBuilderTemplate<?>> customTemplates,
                        @NotNull Class<?> serviceInterface) throws IOException, WSDLException {
    this(SchemaUtils.loadWsdl(wsdlLocation), customTemplates, serviceInterface);
  }

  public ServiceFactory(@NotNull Definition definition,
                        @NotNull Map<QName, SerializerBuilderTemplate<?>> customTemplates,
                        @NotNull Class<?> serviceInterface) {
    this.definition = definition;
    schemaCollection = SchemaUtils.getSchemaCollection(definition);
    templates = new ServiceClassScanner(definition.getTargetNamespace()).scanServiceClasses(serviceInterface);
    // Putting the custom templates last lets them replace scanned ones with the same name.
    templates.putAll(customTemplates);
  }

  @NotNull
  public <T> ServiceMappings buildServiceMappings(@NotNull QName serviceName, @NotNull Class<T> serviceInterface) {
    // Filled by buildMappings as a second result.
    List<InvocationMapping> invocations = CollectionUtil.list();
    Mappings mappings = buildMappings(serviceName, serviceInterface, invocations);
    return new ServiceMappings(mappings, invocations);
  }

  @NotNull
  public ClientMappings buildClientMappings(@NotNull QName serviceName, @NotNull Class<?> serviceInterface) {
    List<InvocationMapping> invocations = CollectionUtil.list();
    Mappings mappings = buildMappings(serviceName, serviceInterface, invocations);
    return new ClientMappings(mappings, invocations);
  }

  /**
   * An operation the interface has no method for is left out.
   */
  @NotNull
  private Mappings buildMappings(@NotNull QName serviceName, @NotNull Class<?> serviceInterface,
                                 @NotNull List<InvocationMapping> invocations) {
    // The port type named by serviceName; its operations drive both passes below.
    PortType port = SchemaUtils.getPort(definition, serviceName);
    Map<QName, SerializerBuilderTemplate<?>> allTemplates = CollectionUtil.map(templates);
    // First pass: register a wrapper template for each request and response type before the
    // SchemaProcessor runs, since the serializers are built from these templates; a type shared by
    // two operations keeps the template of the later one.
    for (Object item : port.getOperations()) {
      Operation operation = (Operation) item;
      QName requestName = elementName(operation.getInput().getMessage());
      QName responseName = elementName(operation.getOutput().getMessage());
      allTemplates.put(typeName(requestName), requestTemplate(typeName(requestName), requestName));
      allTemplates.put(typeName(responseName), responseTemplate(typeName(responseName), responseName));
    }

    // All serializers are built here at once; the second pass only looks them up.
    Mappings mappings = new SchemaProcessor(allTemplates, schemaCollection).getProduct();

    Map<String, Method> methods = ServiceUtil.serviceMethods(serviceInterface);
    // Second pass: pair each operation with the interface method of the same name; an operation
    // with no such method gets no invocation, though its types stay in the mappings.
    for (Object item : port.getOperations()) {
      Operation operation = (Operation) item;
      Method method = methods.get(operation.getName());
      if (method != null) {
        QName requestName = elementName(operation.getInput().getMessage());
        QName responseName = elementName(operation.getOutput().getMessage());
        // Looked up by the element's type name, the key the wrapper templates were registered
        // under in the first pass.
        Serializer<ServiceRequest> requestSerializer = mappings.getSerializer(typeName(requestName));
        Serializer<ServiceResponse> responseSerializer = mappings.getSerializer(typeName(responseName));
        invocations.add(InvocationMapping.invocationMapping(method, requestName, responseName,
                                                            requestSerializer, responseSerializer));
      }
    }
    return mappings;
  }

  @NotNull
  private static QName elementName(@NotNull Message message) {
    // An operation message must be a single part, for example one part referencing element
    // findRequest; a message with zero or two parts fails here.
    if (message.getParts().size() != 1) {
      throw new IllegalArgumentException("Message " + message.getQName() + " must have exactly one part");
    }
    Part part = (Part) message.getParts().values().iterator().next();
    // A part given by type rather than element has no element name and is refused.
    if (part.getElementName() == null) {
      throw new IllegalArgumentException("Part " + part.getName() + " of " + message.getQName() + " has no element");
    }
    return part.getElementName();
  }

  @NotNull
  private QName typeName(@NotNull QName elementName) {
    // An element declared with an anonymous inline type has no type name, so the wrapper template
    // could not be keyed, and such an element is refused.
    XmlSchemaElement element = schemaCollection.getElementByQName(elementName);
    if (element == null || element.getSchemaTypeName() == null) {
      throw new IllegalArgumentException("Element " + elementName + " has no named type");
    }
    return element.getSchemaTypeName();
  }

  @NotNull
  private static SerializerBuilderTemplate<ServiceRequest> requestTemplate(@NotNull QName typeName,
                                                                           @NotNull final QName requestName) {
    // The template's builder ignores the qName and class it is given; requestName is captured so
    // every loaded request carries the element name of its operation.
    return new SerializerBuilderTemplateAdapter<ServiceRequest>(typeName, ServiceRequest.class) {
      @Override
      @NotNull
      public SerializerBuilder<ServiceRequest> getBuilder(@NotNull QName qName,
                                                          @NotNull Class<ServiceRequest> targetClass,
                                                          @NotNull SchemaProcessor schemaProcessor) {
        return new WrapperBuilder<ServiceRequest>() {
          @Override
          @NotNull
          public Serializer<ServiceRequest> getProduct() {
            return new WrapperSerializer<ServiceRequest>() {
              public ServiceRequest load(DataInput in) throws IOException {
                // One argument per element of the sequence: a request type with elements a and b
                // loads args of length 2, read in that order.
                Object[] args = new Object[serializers.size()];
                for (int i = 0; i < args.length; i++) {
                  args[i] = serializers.get(i).load(in);
                }
                return ServiceRequest.serviceRequest(requestName, args);
              }

              // Writes only as many arguments as there are elements, in the same order load reads
              // them, so value.getArgs() must hold at least that many.
              public void store(ServiceRequest value, DataOutput out) throws IOException {
                Object[] args = value.getArgs();
                for (int i = 0; i < serializers.size(); i++) {
                  serializers.get(i).store(args[i], out);
                }
              }
            };
          }
        };
      }
    };
  }

  @NotNull
  private static SerializerBuilderTemplate<ServiceResponse> responseTemplate(@NotNull QName typeName,
                                                                             @NotNull final QName responseName) {
    return new SerializerBuilderTemplateAdapter<ServiceResponse>(typeName, ServiceResponse.class) {
      @Override
      @NotNull
      public SerializerBuilder<ServiceResponse> getBuilder(@NotNull QName qName,
                                                           @NotNull Class<ServiceResponse> targetClass,
                                                           @NotNull SchemaProcessor schemaProcessor) {
        return new WrapperBuilder<ServiceResponse>() {
          @Override
          @NotNull
          public Serializer<ServiceResponse> getProduct() {
            return new WrapperSerializer<ServiceResponse>() {
              public ServiceResponse load(DataInput in) throws IOException {
                // A response type with no elements stands for a void method: nothing is read and
                // data is null; otherwise only the first element is read.
                Object data = serializers.isEmpty() ? null : serializers.get(0).load(in);
                return ServiceResponse.serviceResponse(responseName, data);
              }

              public void store(ServiceResponse value, DataOutput out) throws IOException {
                // Mirrors load: a void response writes nothing, and any data in the value is left
                // out.
                if (!serializers.isEmpty()) {
                  serializers.get(0).store(value.data, out);
                }
              }
            };
          }
        };
      }
    };
  }

  /**
   * Collects the serializers of a request's or response's elements in sequence order.
   */
  private abstract static class WrapperBuilder<T> extends SerializerBuilderAdapter<T> {

    /**
     * Read by the serializer each time it loads or stores, not copied at getProduct, so it holds
     * whatever elements were added by then.
     */
    final List<Serializer<Object>> serializers = CollectionUtil.list();

    @Override
    public <A> void addElement(@NotNull String name, @NotNull Class<A> clazz, @NotNull Serializer<A> serializer) {
      //noinspection unchecked
      serializers.add((Serializer<Object>) serializer);
    }

    /**
     * An array element counts as one entry in the sequence, holding the whole array.
     */
    @Override
    public <A> void addArrayElement(@NotNull String name, @NotNull Class<A[]> clazz,
                                    @NotNull Serializer<A[]> serializer) {
      //noinspection unchecked
      serializers.add((Serializer<Object>) (Serializer<?>) serializer);
    }
  }

  private abstract static class WrapperSerializer<T> implements Serializer<T> {

    public int dataLength() throws UnsupportedOperationException {
      throw new UnsupportedOperationException("the length of a request or response varies");
    }
  }
}
