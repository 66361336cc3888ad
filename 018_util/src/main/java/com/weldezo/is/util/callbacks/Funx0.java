/*
 * Zero-argument callback returning R and allowed to throw exception type E.
 */
package com.weldezo.is.util.callbacks;

public interface Funx0<R, E extends Throwable> {
  R call() throws E;
}
