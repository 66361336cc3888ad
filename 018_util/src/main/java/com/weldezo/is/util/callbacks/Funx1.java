/*
 * Callback taking one argument, returning R and allowed to throw E.
 */
package com.weldezo.is.util.callbacks;

public interface Funx1<A, R, E extends Throwable> {
  R call(A a) throws E;
}
