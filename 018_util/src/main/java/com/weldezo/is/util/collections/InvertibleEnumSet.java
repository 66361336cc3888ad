/*
 * Enum set kept two ways: listed holds the constants as given and inverted says whether they are
 * excluded, while members holds the resulting set, computed once in the constructor. Membership,
 * size and iteration use members; toString uses listed, so an inverted set prints its short
 * exclusion list rather than its members.
 */
package com.weldezo.is.util.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * A set of enum constants given either as the constants it holds or as the constants it leaves out
 * ("all except"); its text form keeps that choice: "A,B" or "!A,B".
 */
public final class InvertibleEnumSet<E extends Enum<E>> extends AbstractSet<E> implements Serializable {

    @NotNull
    private final EnumSet<E> listed;
    private final boolean inverted;
    @NotNull
    private final EnumSet<E> members;

    @NotNull
    public static <E extends Enum<E>> InvertibleEnumSet<E> invertibleEnumSet(@NotNull Class<E> enumClass,
                                                                          @NotNull Collection<E> listed,
                                                                          boolean inverted) {
        return new InvertibleEnumSet<E>(enumClass, listed, inverted);
    }

    private InvertibleEnumSet(@NotNull Class<E> enumClass, @NotNull Collection<E> listed, boolean inverted) {
        // Copied into a fresh EnumSet, so later changes to the caller's collection do not affect
        // this set.
        this.listed = EnumSet.noneOf(enumClass);
        this.listed.addAll(listed);
        this.inverted = inverted;
        members = inverted ? EnumSet.complementOf(this.listed) : EnumSet.copyOf(this.listed);
    }

    @Override
    public boolean contains(Object o) {
        return members.contains(o);
    }

    @Override
    @NotNull
    public Iterator<E> iterator() {
        // Wrapped so that iterator remove, and with it the inherited remove, throws
        // UnsupportedOperationException.
        return java.util.Collections.unmodifiableSet(members).iterator();
    }

    @Override
    public int size() {
        return members.size();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(inverted ? "!" : "");
        for (E e : listed) {
            // A comma goes before every name except the first; the "!" prefix counts as one char,
            // so listed {A, B} inverted gives "!A,B".
            if (result.length() > (inverted ? 1 : 0)) {
                result.append(',');
            }
            result.append(e.name());
        }
        return result.toString();
    }
}
