/*
 * Signals that the image server could not be reached or used, with a fixed text for each numeric
 * code.
 */
package com.weldezo.is.sleng.ipp;

import org.jetbrains.annotations.Nullable;

/**
 * The image server could not be reached or used.
 */
public class IppConnectionException extends IppAccessException {

    /**
     * Passes no message of its own; getMessage below supplies the text for the code.
     */
    public IppConnectionException(int code, @Nullable Throwable cause) {
        super(code, null, cause);
    }

    @Override
    protected String getMessage(int code) {
        // Codes without a case fall to the default. For example, code 6 gives "Image server
        // connection error 6".
        switch (code) {
            case 0:
                return "Image server connection failed";
            case 1:
                return "Image server connections disposed";
            case 2:
                return "Unable to connect to image server";
            case 3:
                return "Image server shut down";
            case 4:
                return "Image server request failed again";
            case 5:
                return "Image server reply out of step";
            case 7:
                return "No image server connection available";
            case 8:
                return "Too many saves waiting";
            default:
                return "Image server connection error " + code;
        }
    }
}
