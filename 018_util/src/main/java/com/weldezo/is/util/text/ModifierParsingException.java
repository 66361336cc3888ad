package com.weldezo.is.util.text;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query modifier whose value cannot be parsed. It keeps the code of the parsing error behind it
 * (4 when there is none) and names the modifier, its value and, once known, the whole query.
 */
public class ModifierParsingException extends ParsingException {

    public ModifierParsingException(@NotNull String key, @Nullable String value, @NotNull Exception cause) {
        super(codeOf(cause), key + "=" + value, cause);
        setProperty("modifier", key);
        setProperty("value", value);
    }

    public void setQuery(@NotNull String query) {
        setProperty("query", query);
    }

    private static int codeOf(@NotNull Throwable cause) {
        if (cause instanceof ConversionException && cause.getCause() != null) {
            return codeOf(cause.getCause());
        }
        return cause instanceof ParsingException ? ((ParsingException) cause).getCode() : 4;
    }
}
