package com.weldezo.is.agm.batchJob;

/**
 * An asset of a batch job failed as often as it may be tried: it is not tried again.
 */
public class BatchJobUnrecoverableException extends Exception {

    public BatchJobUnrecoverableException(String message) {
        super(message);
    }
}
