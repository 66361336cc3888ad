package com.weldezo.is.util.text;

import org.jetbrains.annotations.NotNull;

/**
 * Decides what a parsing error does: rethrow it to stop, or return to go on.
 */
public interface ParsingErrorHandler {

    void handleError(@NotNull ParsingContext context, @NotNull ParsingException e) throws ParsingException;
}
