package com.weldezo.is.remoting;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * The arguments of one call, in the order of the request element's sequence.
 */
public class ServiceRequest {

  @NotNull
  public final QName name;

  @NotNull
  private final Object[] args;

  @NotNull
  public static ServiceRequest serviceRequest(@NotNull QName name, @NotNull Object[] args) {
    return new ServiceRequest(name, args);
  }

  @NotNull
  public Object[] getArgs() {
    return args;
  }

  private ServiceRequest(@NotNull QName name, @NotNull Object[] args) {
    this.name = name;
    this.args = args;
  }
}
