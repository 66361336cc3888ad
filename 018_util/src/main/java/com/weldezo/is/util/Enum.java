package com.weldezo.is.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A typed constant with a name and an ordinal, for the constant classes that predate java.lang.Enum.
 * A deserialized copy is replaced by the registered constant its subclass resolves.
 */
public abstract class Enum implements Serializable {

    @NotNull
    public final String name;
    private final int ordinal;

    protected Enum(@NotNull String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public final int ordinal() {
        return ordinal;
    }

    /**
     * The registered constant that stands for this instance.
     */
    protected abstract Enum resolveInstance();

    protected final Object readResolve() throws ObjectStreamException {
        return resolveInstance();
    }

    @Override
    public String toString() {
        return name;
    }
}
