/*
 * Immutable pair built only through tuple2, plus shared getter functions that extract either
 * component for use in Function chaining.
 */
package com.weldezo.is.util.callbacks;

import org.jetbrains.annotations.NotNull;

public class Tuple2<T1, T2> {

  @NotNull
  public final T1 v1;

  @NotNull
  public final T2 v2;

  @NotNull
  public static<T1, T2> Tuple2<T1, T2> tuple2(@NotNull T1 v1, @NotNull T2 v2) {
    return new Tuple2<T1, T2>(v1, v2);
  }

  /**
   * One untyped instance serves every pair type; v1() and v2() cast it, which holds because the
   * getter never inspects the component type.
   */
  private static final Function<?, ?> V_1__GETTER = new Function<Object, Tuple2<Object, Object>>() {
    @Override
    @NotNull
    public Object call(@NotNull Tuple2<Object, Object> param) {
      return param.v1;
    }
  };

  private static final Function<?,?> V_2__GETTER = new Function<Object, Tuple2<Object, Object>>() {
    @Override
    @NotNull
    public Object call(@NotNull Tuple2<Object, Object> param) {
      return param.v2;
    }
  };

  @SuppressWarnings("unchecked")
  public static <T1, T2> Function<T1, Tuple2<T1, T2>> v1() {
    return (Function<T1, Tuple2<T1, T2>>) V_1__GETTER;
  }

  @SuppressWarnings("unchecked")
  public static <T1, T2> Function<T2, Tuple2<T1, T2>> v2() {
    return (Function<T2, Tuple2<T1, T2>>) V_2__GETTER;
  }

  @Override
  public String toString() {
    // Prints as (a,b), e.g. tuple2(1, "x") gives (1,x).
    return "(" + v1 + ',' + v2 + ')';
  }

  private Tuple2(@NotNull T1 v1, @NotNull T2 v2) {
    this.v1 = v1;
    this.v2 = v2;
  }
}
