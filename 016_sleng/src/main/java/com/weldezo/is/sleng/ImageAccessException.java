package com.weldezo.is.sleng;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * A failure to build or read an image: bad arguments of a command (10), a save that timed out or
 * was interrupted (12), embedded code that could not be optimized (17), a colour space the output
 * format cannot hold (21), an FXG document that could not be read (22), a value out of range (23).
 */
public class ImageAccessException extends ApplicationException {

    public ImageAccessException(int code, @Nullable String msg, @Nullable Throwable cause) {
        super(code, msg, cause);
    }

    @Override
    protected String getMessage(int code) {
        switch (code) {
            case 10:
                return "Invalid image operation";
            case 12:
                return "Save failed";
            case 17:
                return "Unable to optimize embedded code";
            case 21:
                return "Color space not supported by the output format";
            case 22:
                return "FXG document error";
            case 23:
                return "Value out of range";
            default:
                return "Image access error " + code;
        }
    }
}
