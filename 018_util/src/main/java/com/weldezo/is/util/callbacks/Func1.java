/*
 * One-argument Funx1 narrowed so call declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public interface Func1<A, R> extends Funx1<A, R, RuntimeException> {
  R call(A a);
}
