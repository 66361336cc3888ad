/*
 * Converts an image server's error message into an exception. Each error frame becomes a stack
 * element holding its message and properties, and the status picks the exception class.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.IppErrorFrame;
import com.weldezo.is.ipp.messages.IppProp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Turns an image server's error reply into the exception its status stands for.
 */
public final class IppAccessExceptionFactory {

    private IppAccessExceptionFactory() {
    }

    @NotNull
    public static IppAccessException create(@NotNull ErrMessage error) {
        // A missing stack yields an exception with an empty element array.
        IppErrorFrame[] frames = error.stack() == null ? new IppErrorFrame[0] : error.stack();
        IppExceptionStackElement[] stack = new IppExceptionStackElement[frames.length];
        for (int i = 0; i < frames.length; i++) {
            // LinkedHashMap keeps the frame's property order. A repeated name keeps its last
            // value.
            Map<String, Object> properties = new LinkedHashMap<>();
            if (frames[i].props() != null) {
                for (IppProp prop : frames[i].props()) {
                    properties.put(prop.getName(), prop.getValue());
                }
            }
            // String.valueOf turns a null message into the text "null" rather than failing.
            stack[i] = new IppExceptionStackElement(String.valueOf(frames[i].message()), properties);
        }
        // Only StatusBadImageAnchor gets its own class, which can read the failing path. Every
        // other status becomes IppGenericException.
        if (error.status() == ErrMessage.StatusBadImageAnchor) {
            return new IppBadImageAnchorException(error.status(), stack);
        }
        return new IppGenericException(error.status(), stack);
    }
}
