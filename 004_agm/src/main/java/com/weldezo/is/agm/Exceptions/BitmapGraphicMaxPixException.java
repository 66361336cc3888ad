package com.weldezo.is.agm.Exceptions;

/**
 * A bitmap of an FXG document would be resampled to more pixels than allowed.
 */
public class BitmapGraphicMaxPixException extends Exception {

    public BitmapGraphicMaxPixException(String source, long pixels, long maxPixels) {
        super(source + ": " + pixels + " pixels, more than the maximum of " + maxPixels);
    }
}
