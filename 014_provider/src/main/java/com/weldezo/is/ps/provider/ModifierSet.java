package com.weldezo.is.ps.provider;

import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.XMLConvertible;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The modifiers of one scope of a request (global attributes, a layer, an effect), each with the
 * score it was set at. A set value scores above every value set before it in this set, so of two
 * rival modifiers (SRC and TEXT, SIZE and SIZEN) the later one has the higher score; an absent
 * modifier scores 0. Setting null removes the modifier. Modifiers list in declaration order.
 */
public class ModifierSet implements Iterable<KeyValuePair<ModifierEnum<?>, ?>>, XMLConvertible {

    private static final Comparator<ModifierEnum<?>> BY_ORDINAL = new Comparator<ModifierEnum<?>>() {
        @Override
        public int compare(ModifierEnum<?> o1, ModifierEnum<?> o2) {
            return o1.ordinal() < o2.ordinal() ? -1 : o1.ordinal() == o2.ordinal() ? 0 : 1;
        }
    };

    private final Map<ModifierEnum<?>, Entry> entries = new TreeMap<ModifierEnum<?>, Entry>(BY_ORDINAL);
    private int nextScore = 1;
    private boolean frozen = false;

    public ModifierSet() {
    }

    /**
     * An unfrozen copy with the same values and scores.
     */
    public ModifierSet(@NotNull ModifierSet src) {
        setAll(src);
    }

    public boolean contains(@NotNull ModifierEnum<?> modifier) {
        return entries.containsKey(modifier);
    }

    /**
     * The value, or null when the modifier is absent.
     */
    @Nullable
    public <T> T get(@NotNull ModifierEnum<T> modifier) {
        return get(modifier, null);
    }

    public <T> T get(@NotNull ModifierEnum<T> modifier, @Nullable T defaultValue) {
        final Entry entry = entries.get(modifier);
        if (entry == null) {
            return defaultValue;
        }
        @SuppressWarnings("unchecked") final T value = (T) entry.value;
        return value;
    }

    /**
     * The value of a modifier that must be present.
     */
    @NotNull
    public <T> T getOrDie(@NotNull ModifierEnum<T> modifier) {
        final Entry entry = entries.get(modifier);
        if (entry == null) {
            throw new AssertionError("missing modifier: " + modifier);
        }
        @SuppressWarnings("unchecked") final T value = (T) entry.value;
        return value;
    }

    public int getScore(@NotNull ModifierEnum<?> modifier) {
        final Entry entry = entries.get(modifier);
        return entry == null ? 0 : entry.score;
    }

    public <T> void set(@NotNull ModifierEnum<T> modifier, @Nullable T value) {
        assert !frozen : modifier;
        if (value == null) {
            entries.remove(modifier);
        } else {
            entries.put(modifier, new Entry(value, nextScore++));
        }
    }

    /**
     * Takes each modifier of src that is absent here or set here at a score below the given one;
     * the taken values get that score. 0 only fills in what is missing, Integer.MAX_VALUE lets src
     * win every collision.
     */
    public void merge(@NotNull ModifierSet src, int score) {
        assert !frozen;
        for (Map.Entry<ModifierEnum<?>, Entry> srcEntry : src.entries.entrySet()) {
            final Entry entry = entries.get(srcEntry.getKey());
            if (entry == null || entry.score < score) {
                entries.put(srcEntry.getKey(), new Entry(srcEntry.getValue().value, score));
            }
        }
    }

    /**
     * Copies every modifier of src with its score, replacing what is set here.
     */
    public void setAll(@NotNull ModifierSet src) {
        assert !frozen;
        entries.putAll(src.entries);
        nextScore = Math.max(nextScore, src.nextScore);
    }

    public void freeze() {
        frozen = true;
    }

    @Override
    public Iterator<KeyValuePair<ModifierEnum<?>, ?>> iterator() {
        final List<KeyValuePair<ModifierEnum<?>, ?>> result = new ArrayList<KeyValuePair<ModifierEnum<?>, ?>>(entries.size());
        for (Map.Entry<ModifierEnum<?>, Entry> entry : entries.entrySet()) {
            result.add(KeyValuePair.keyValuePair(entry.getKey(), entry.getValue().value));
        }
        return result.iterator();
    }

    /**
     * One "name=value" line per modifier.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        for (Map.Entry<ModifierEnum<?>, Entry> entry : entries.entrySet()) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(entry.getKey().name).append('=').append(entry.getValue().value);
        }
        return result.toString();
    }

    /**
     * A "modifier-set" element with a "modifier" child (name, score, value) per modifier.
     */
    @Override
    public Element toXMLElement(Document document) {
        final Element result = document.createElement("modifier-set");
        for (Map.Entry<ModifierEnum<?>, Entry> entry : entries.entrySet()) {
            final Element modifier = document.createElement("modifier");
            modifier.setAttribute("name", entry.getKey().name);
            modifier.setAttribute("score", String.valueOf(entry.getValue().score));
            modifier.setAttribute("value", String.valueOf(entry.getValue().value));
            result.appendChild(modifier);
        }
        return result;
    }

    private static final class Entry {
        @NotNull
        private final Object value;
        private final int score;

        private Entry(@NotNull Object value, int score) {
            this.value = value;
            this.score = score;
        }
    }
}
