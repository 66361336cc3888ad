package com.weldezo.is.util.collections.serialized;

/**
 * A store's data could not be read or written.
 */
public class StoreException extends RuntimeException {

    public StoreException(Throwable cause) {
        super(cause);
    }
}
