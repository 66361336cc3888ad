package com.weldezo.is.agm.server;

/**
 * An AGM server that could not be reached or did not answer.
 */
public class AGMServerResponseException extends Exception {

    public AGMServerResponseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
