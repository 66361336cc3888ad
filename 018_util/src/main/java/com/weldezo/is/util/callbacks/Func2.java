/*
 * Two-argument Funx2 narrowed so call declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public interface Func2<A, B, R> extends Funx2<A, B, R, RuntimeException> {
  R call(A a, B b);
}
