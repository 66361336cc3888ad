package com.weldezo.is.agm.Exceptions;

/**
 * FXG documents embed each other more deeply than allowed.
 */
public class NestedLevelException extends Exception {

    public NestedLevelException(String message) {
        super(message);
    }
}
