/*
 * One-argument procedure whose run declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public abstract class Proc1<A> extends Prox1<A, RuntimeException> {
  @Override
  protected abstract void run(A a);
}
