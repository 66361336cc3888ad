/*
 * Abstract function from P to R that may throw X. chainWith composes so the argument function runs
 * first and its result feeds this one, both sharing X.
 */
package com.weldezo.is.util.callbacks;

import org.jetbrains.annotations.NotNull;

public abstract class ThrowingFunction<R, P, X extends Throwable> {

    @NotNull
    public abstract R call(@NotNull P param) throws X;

    public <Q> ThrowingFunction<R, Q, X> chainWith(final ThrowingFunction<P, Q, X> func) {

        return new ThrowingFunction<R, Q, X>() {
            @NotNull
            public R call(@NotNull final Q param) throws X {
                return ThrowingFunction.this.call(func.call(param));
            }
        };
    }
}
