/*
 * Adapts a void run() to Funx0, with call running it and returning null.
 */
package com.weldezo.is.util.callbacks;

public abstract class Prox0<E extends Throwable> implements Funx0<Void, E> {

  protected abstract void run() throws E;

  public final Void call() throws E {
    run();
    return null;
  }
}
