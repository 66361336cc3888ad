/*
 * One frame of an image server error: its message plus named properties, which exception classes
 * such as IppBadImageAnchorException look up by name.
 */
package com.weldezo.is.sleng.ipp;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One error of the stack an image server answers: its message and properties by IppPropId name.
 */
public class IppExceptionStackElement {

    @NotNull
    private final String message;
    @NotNull
    private final Map<String, Object> properties;

    /**
     * Keeps the map it is given, not a copy. IppAccessExceptionFactory passes a fresh map for each
     * frame.
     */
    public IppExceptionStackElement(@NotNull String message, @NotNull Map<String, Object> properties) {
        this.message = message;
        this.properties = properties;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @Nullable
    public Object getProperty(@NotNull String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        // A frame with properties prints its message, a space and the map, for example msg {a=1};
        // a frame without them prints the bare message.
        return properties.isEmpty() ? message : message + ' ' + properties;
    }
}
