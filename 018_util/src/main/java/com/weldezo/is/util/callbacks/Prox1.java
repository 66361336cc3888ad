/*
 * One-argument procedure exposed as Funx1, whose call runs it and returns null.
 */
package com.weldezo.is.util.callbacks;

public abstract class Prox1<A, E extends Throwable> implements Funx1<A, Void, E> {

  protected abstract void run(A a) throws E;

  public final Void call(A a) throws E {
    run(a);
    return null;
  }

  /**
   * Binds the argument early: curried().call(a) and partial(a) both give a Prox0 that later runs
   * run(a) with the same exception type.
   */
  public final Func1<A, Prox0<E>> curried() {
    return new Func1<A, Prox0<E>>() {
      public Prox0<E> call(final A a) { //NOPMD
        return partial(a);
      }
    };
  }

  public final Prox0<E> partial(final A a) {
    return new Prox0<E>() {
      @Override
      protected void run() throws E { //NOPMD
        Prox1.this.call(a);
      }
    };
  }
}
