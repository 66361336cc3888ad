package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.ParsingContext;
import com.weldezo.is.util.text.ParsingErrorHandler;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Stops parsing at the first error, which carries the place as its "location" property.
 */
public class ThrowingParsingErrorHandler implements ParsingErrorHandler {

    @Override
    public void handleError(@NotNull ParsingContext context, @NotNull ParsingException e) throws ParsingException {
        e.setProperty("location", context.toString());
        throw e;
    }
}
