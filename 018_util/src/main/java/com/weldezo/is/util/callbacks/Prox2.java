/*
 * Two-argument procedure adapted to Funx2; call runs it and always returns null.
 */
package com.weldezo.is.util.callbacks;

public abstract class Prox2<A, B, E extends Throwable> implements Funx2<A, B, Void, E> {

    protected abstract void run(A a, B b) throws E;

    public final Void call(A a, B b) throws E {
        run(a, b);
        return null;
    }
}
