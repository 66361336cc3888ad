package com.weldezo.is.sleng.ipp;

import com.weldezo.is.sleng.ImageAccessException;

import org.jetbrains.annotations.Nullable;

/**
 * A failure to reach the image server (IppConnectionException) or an error it answered
 * (LocalizedIppAccessException).
 */
public abstract class IppAccessException extends ImageAccessException {

    protected IppAccessException(int code, @Nullable String msg, @Nullable Throwable cause) {
        super(code, msg, cause);
    }
}
