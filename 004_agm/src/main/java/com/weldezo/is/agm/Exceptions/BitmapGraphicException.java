package com.weldezo.is.agm.Exceptions;

/**
 * A bitmap of an FXG document could not be resolved or resampled; the message names its source.
 */
public class BitmapGraphicException extends Exception {

    public BitmapGraphicException(String source) {
        super(source);
    }
}
