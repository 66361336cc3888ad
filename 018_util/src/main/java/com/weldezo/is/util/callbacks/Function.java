/*
 * ThrowingFunction limited to unchecked exceptions; the result type comes first, then the
 * parameter.
 */
package com.weldezo.is.util.callbacks;

import org.jetbrains.annotations.NotNull;

public abstract class Function<R, P> extends ThrowingFunction<R, P, RuntimeException> {

  @NotNull
  @Override
  public abstract R call(@NotNull P param);

  public <Q> Function<R, Q> chainWith(final Function<P, Q> func) {

    // Runs func first: f.chainWith(g).call(q) equals f.call(g.call(q)).
    return new Function<R, Q>() {
      @NotNull
      public R call(@NotNull final Q param) {
        return Function.this.call(func.call(param));
      }
    };
  }
}
