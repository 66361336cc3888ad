/*
 * Binds one WSDL operation to an interface method: the request and response element names plus the
 * serializers that read and write their values, all fixed at construction and exposed as public
 * final fields.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.serializers.Serializer;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * One operation: the interface method, and the names and serializers of its request and response elements.
 */
public class InvocationMapping {

  @NotNull
  public final Method method;
  /**
   * An element name, not a type name; ServiceFactory looks up the serializers under the element's
   * type.
   */
  @NotNull
  public final QName requestName;
  @NotNull
  public final QName responseName;
  @NotNull
  public final Serializer<ServiceRequest> requestSerializer;
  @NotNull
  public final Serializer<ServiceResponse> responseSerializer;

  /**
   * The only way to build one, as the constructor is private.
   */
  @NotNull
  public static InvocationMapping invocationMapping(@NotNull Method method,
                                                    @NotNull QName requestName,
                                                    @NotNull QName responseName,
                                                    @NotNull Serializer<ServiceRequest> requestSerializer,
                                                    @NotNull Serializer<ServiceResponse> responseSerializer) {
    return new InvocationMapping(method, requestName, responseName, requestSerializer, responseSerializer);
  }

  private InvocationMapping(@NotNull Method method,
                            @NotNull QName requestName,
                            @NotNull QName responseName,
                            @NotNull Serializer<ServiceRequest> requestSerializer,
                            @NotNull Serializer<ServiceResponse> responseSerializer) {
    this.method = method;
    this.requestName = requestName;
    this.responseName = responseName;
    this.requestSerializer = requestSerializer;
    this.responseSerializer = responseSerializer;
  }

  @NotNull
  @Override
  public String toString() {
    // For example a method find with request {urn:x}findRequest and response {urn:x}findResponse
    // prints find({urn:x}findRequest) -> {urn:x}findResponse, as QName prints {namespace}local.
    return method.getName() + '(' + requestName + ") -> " + responseName;
  }
}
