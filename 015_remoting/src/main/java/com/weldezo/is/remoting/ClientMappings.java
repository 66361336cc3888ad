/*
 * Holds a service client's operation mappings keyed by interface method, and passes every
 * serializer and mapping lookup on to the Mappings it wraps, which ServiceFactory builds from the
 * same WSDL.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.serializers.Serializer;

import java.lang.reflect.Method;
import java.util.List;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's side of a service: its operations by interface method.
 */
public class ClientMappings implements Mappings {

  @NotNull
  private final Mappings mappings;

  @NotNull
  private final NullSafeMap<Method, InvocationMapping> invocations = CollectionUtil.nullSafeMap();

  /**
   * Both arguments come from one buildMappings run in ServiceFactory; each invocation is keyed by
   * its Method, so getInvocationMapping needs a Method equal to the one the invocation holds.
   */
  public ClientMappings(@NotNull Mappings mappings, @NotNull List<InvocationMapping> invocations) {
    this.mappings = mappings;
    for (InvocationMapping invocation : invocations) {
      this.invocations.put(invocation.method, invocation);
    }
  }

  /**
   * @throws IllegalArgumentException for a method that the service's WSDL has no operation for
   */
  @NotNull
  public InvocationMapping getInvocationMapping(@NotNull Method method) {
    return invocations.get(method);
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
