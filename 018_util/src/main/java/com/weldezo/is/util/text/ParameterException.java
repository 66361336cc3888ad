package com.weldezo.is.util.text;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named parameter that is missing (0), has a value that is not allowed (2) or cannot be parsed (3).
 */
public class ParameterException extends ApplicationException {

    public ParameterException(int code, @NotNull String name, @Nullable String value, @Nullable Throwable cause) {
        super(code, value == null ? name : name + "=" + value, cause);
    }

    @Override
    protected String getMessage(int code) {
        switch (code) {
            case 0:
                return "Missing parameter";
            case 2:
                return "Invalid parameter value";
            case 3:
                return "Unable to parse parameter value";
            default:
                return "Parameter error " + code;
        }
    }
}
