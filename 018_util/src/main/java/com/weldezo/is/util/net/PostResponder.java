package com.weldezo.is.util.net;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the text body of a POST with the text of the response.
 */
public interface PostResponder {

    @NotNull
    String getResponse(@NotNull String body) throws ResponderException;
}
