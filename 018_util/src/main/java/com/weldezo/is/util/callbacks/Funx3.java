/*
 * Callback taking three arguments, returning R and allowed to throw E.
 */
package com.weldezo.is.util.callbacks;

public interface Funx3<A, B, C, R, E extends Throwable> {
  R call(A a, B b, C c) throws E;
}
