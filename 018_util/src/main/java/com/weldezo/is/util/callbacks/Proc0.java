/*
 * Zero-argument procedure whose run declares only unchecked exceptions.
 */
package com.weldezo.is.util.callbacks;

public abstract class Proc0 extends Prox0<RuntimeException> {

        @Override
        protected abstract void run();
}
