package com.weldezo.is.remoting;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of one call; data is null for a void operation.
 */
public class ServiceResponse {

  @NotNull
  public final QName name;

  @Nullable
  public final Object data;

  @NotNull
  public static ServiceResponse serviceResponse(@NotNull QName name, @Nullable Object data) {
    return new ServiceResponse(name, data);
  }

  private ServiceResponse(@NotNull QName name, @Nullable Object data) {
    this.name = name;
    this.data = data;
  }
}
