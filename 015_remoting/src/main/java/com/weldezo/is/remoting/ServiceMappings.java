/*
 * Holds a service's operations keyed by the request element name of each InvocationMapping, and
 * answers serializer and mapping lookups by passing them unchanged to the wrapped Mappings. One
 * object can then give a caller both the operation for an incoming request and the means to read
 * and write its values.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.serializers.Serializer;

import java.util.List;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's side of a service: its operations by the name of their request element.
 */
public class ServiceMappings implements Mappings {

  @NotNull
  private final Mappings mappings;

  @NotNull
  private final NullSafeMap<QName, InvocationMapping> invocations = CollectionUtil.nullSafeMap();

  public ServiceMappings(@NotNull Mappings mappings, @NotNull List<InvocationMapping> invocations) {
    this.mappings = mappings;
    for (InvocationMapping invocation : invocations) {
      // Keyed by the request element's name, the same QName later given to getInvocationMapping.
      this.invocations.put(invocation.requestName, invocation);
    }
  }

  /**
   * @throws IllegalArgumentException for a request the service does not have
   */
  @NotNull
  public InvocationMapping getInvocationMapping(@NotNull QName requestName) {
    return invocations.get(requestName);
  }

  @Override
  @NotNull
  public <T> Serializer<T> getSerializer(@NotNull QName name) {
    return mappings.getSerializer(name);
  }

  @Override
  @Nullable
  public Mapping<?> getMapping(@NotNull Class<?> targetClass) {
    return mappings.getMapping(targetClass);
  }
}
