/*
 * Three-argument Funx3 narrowed so call declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public interface Func3<A, B, C, R> extends Funx3<A, B, C, R, RuntimeException> {
  R call(A a, B b, C c);
}
