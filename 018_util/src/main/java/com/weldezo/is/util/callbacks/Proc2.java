/*
 * Two-argument procedure whose run declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public abstract class Proc2<A, B> extends Prox2<A, B, RuntimeException> {
  @Override
  protected abstract void run(A a, B b);
}
