package com.weldezo.is.agm;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * An FXG or batch job document that does not parse or does not hold what it must.
 */
public class FXGDOMProcessingException extends ApplicationException {

    public static final int INVALID_DOCUMENT = 1;

    public FXGDOMProcessingException(@Nullable String msg, @Nullable Throwable cause) {
        super(INVALID_DOCUMENT, msg, cause);
    }

    @Override
    protected String getMessage(int code) {
        return "Invalid FXG document";
    }
}
