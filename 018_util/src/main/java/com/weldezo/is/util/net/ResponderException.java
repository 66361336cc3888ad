package com.weldezo.is.util.net;

/**
 * A request the responder cannot answer; the message becomes the HTTP reason phrase.
 */
public class ResponderException extends Exception {

    public ResponderException(String message) {
        super(message);
    }
}
