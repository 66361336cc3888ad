/*
 * Callback taking two arguments, returning R and allowed to throw E.
 */
package com.weldezo.is.util.callbacks;

public interface Funx2<A, B, R, E extends Throwable> {
  R call(A a, B b) throws E;
}
