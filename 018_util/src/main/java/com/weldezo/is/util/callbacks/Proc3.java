/*
 * Three-argument procedure whose run declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public abstract class Proc3<A, B, C> extends Prox3<A, B, C, RuntimeException> {
  @Override
  protected abstract void run(A a, B b, C c);
}
