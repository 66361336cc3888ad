/*
 * Zero-argument Funx0 narrowed so call declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public interface Func0<R> extends Funx0<R, RuntimeException> {
  R call();
}
