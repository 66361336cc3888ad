package com.weldezo.is.sleng.ipp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error the image server answered, with its status (ErrMessage.Status*) as code and its stack
 * of errors, the outermost first; the message is the server's own text.
 */
public class LocalizedIppAccessException extends IppAccessException {

    @NotNull
    private final IppExceptionStackElement[] exceptionStack;

    public LocalizedIppAccessException(int status, @NotNull IppExceptionStackElement[] exceptionStack, @Nullable Throwable cause) {
        super(status, null, cause);
        this.exceptionStack = exceptionStack;
    }

    @NotNull
    public IppExceptionStackElement[] getExceptionStack() {
        return exceptionStack;
    }

    /**
     * The errors joined by "; ", outermost first.
     */
    @NotNull
    public String getStringExceptionStack() {
        StringBuilder result = new StringBuilder();
        for (IppExceptionStackElement element : exceptionStack) {
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(element);
        }
        return result.toString();
    }

    @Override
    protected String getMessage(int code) {
        return exceptionStack.length == 0 ? "Image server error " + code : getStringExceptionStack();
    }
}
