/*
 * Turns text into an AbstractPath by passing it unchanged to the AbstractPath constructor. The
 * parser keeps no state, so the one instance that abstractPathParser() returns serves every
 * caller.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * A path as the catalog writes it.
 */
public class AbstractPathParser implements Parser<AbstractPath> {

    private static final AbstractPathParser INSTANCE = new AbstractPathParser();

    @NotNull
    public static AbstractPathParser abstractPathParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public AbstractPath parse(@NotNull String value) throws ParsingException {
        return new AbstractPath(value);
    }

    /**
     * Private, so the shared instance is the only one.
     */
    private AbstractPathParser() {
    }
}
