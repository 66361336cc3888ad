/*
 * Three-argument procedure adapted to Funx3; call runs it and always returns null.
 */
package com.weldezo.is.util.callbacks;

public abstract class Prox3<A, B, C, E extends Throwable> implements Funx3<A, B, C, Void, E> {

    protected abstract void run(A a, B b, C c) throws E;

    public final Void call(A a, B b, C c) throws E {
        run(a, b, c);
        return null;
    }
}
