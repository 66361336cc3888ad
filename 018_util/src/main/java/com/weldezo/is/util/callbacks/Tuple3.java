/*
 * Immutable triple created only through the static tuple factory, since the constructor is
 * private.
 */
package com.weldezo.is.util.callbacks;

import org.jetbrains.annotations.NotNull;

public class Tuple3<T1, T2, T3> {

  @NotNull
  public final T1 v1;

  @NotNull
  public final T2 v2;

  @NotNull
  public final T3 v3;

  @NotNull
  public static<T1, T2, T3> Tuple3<T1, T2, T3> tuple(@NotNull T1 v1, @NotNull T2 v2, @NotNull T3 v3) {
    return new Tuple3<T1, T2, T3>(v1, v2, v3);
  }

  private Tuple3(@NotNull T1 v1, @NotNull T2 v2, @NotNull T3 v3) {
    this.v1 = v1;
    this.v2 = v2;
    this.v3 = v3;
  }
}
