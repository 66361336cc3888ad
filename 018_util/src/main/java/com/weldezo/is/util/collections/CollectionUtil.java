/*
 * Static factories that build mutable hash, tree, enum and array collections, plus copies,
 * unmodifiable wrappers and NullSafeMap views of maps. The sized hash factories pass the expected
 * element count through capacity, so a table of that many entries does not need to resize while
 * filling. mapOf fills such a sized map, and lookupTableOf stacks mapOf, immutable and nullSafe,
 * so its result rejects both writes and lookups of absent keys.
 */
package com.weldezo.is.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Factories and copies of collections. The plain factories give mutable hash and array
 * collections; immutable ones say so in their names.
 */
public final class CollectionUtil {

    @NotNull
    public static <K, V> Map<K, V> map() {
        return new HashMap<K, V>();
    }

    @NotNull
    public static <K, V> Map<K, V> map(int expectedSize) {
        // Sized by capacity rather than by expectedSize itself, because a HashMap resizes once its
        // size passes three quarters of its table.
        return new HashMap<K, V>(capacity(expectedSize));
    }

    @NotNull
    public static <K, V> Map<K, V> map(@NotNull Map<? extends K, ? extends V> src) {
        return new HashMap<K, V>(src);
    }

    @NotNull
    public static <K, V> HashMap<K, V> hashMap() {
        return new HashMap<K, V>();
    }

    @NotNull
    public static <K, V> TreeMap<K, V> treeMap() {
        return new TreeMap<K, V>();
    }

    @NotNull
    public static <K, V> TreeMap<K, V> treeMap(@NotNull Map<? extends K, ? extends V> src) {
        return new TreeMap<K, V>(src);
    }

    @NotNull
    public static <K extends Enum<K>, V> EnumMap<K, V> enumMap(@NotNull Class<K> keyType) {
        return new EnumMap<K, V>(keyType);
    }

    @NotNull
    public static <K extends Enum<K>, V> EnumMap<K, V> enumMap(@NotNull EnumMap<K, ? extends V> src) {
        return new EnumMap<K, V>(src);
    }

    @NotNull
    public static <K, V> Map<K, V> mapOf(@NotNull MapEntry<K, V>... entries) {
        // Entries go in array order, so for a repeated key the last entry's value wins; an empty
        // array gives an empty map with the minimum capacity of 16.
        final Map<K, V> result = map(entries.length);
        for (MapEntry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @NotNull
    public static <K, V> MapEntry<K, V> mapEntry(K key, V value) {
        return MapEntry.mapEntry(key, value);
    }

    /**
     * An immutable map whose get fails for a key it does not hold.
     */
    @NotNull
    public static <K, V> NullSafeMap<K, V> lookupTableOf(@NotNull MapEntry<K, V>... entries) {
        // Writes through the result fail with UnsupportedOperationException from the unmodifiable
        // layer; a key mapped to null also fails on get, just like an absent one.
        return nullSafe(immutable(mapOf(entries)));
    }

    /**
     * A view of the map whose get fails for a key it does not hold.
     */
    @NotNull
    public static <K, V> NullSafeMap<K, V> nullSafe(@NotNull Map<K, V> src) {
        return NullSafeMapDecorator.nullSafeMapDecorator(src);
    }

    @NotNull
    public static <K, V> NullSafeMap<K, V> nullSafeMap() {
        return nullSafe(CollectionUtil.<K, V>map());
    }

    /**
     * Maps each value to its key; of several keys with one value, one is kept.
     */
    @NotNull
    public static <K, V> Map<V, K> reverseMap(@NotNull Map<K, V> src) {
        final Map<V, K> result = map(src.size());
        for (Map.Entry<K, V> entry : src.entrySet()) {
            // When two keys share a value, the key met last in src's iteration order wins.
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    @NotNull
    public static <T> List<T> list() {
        return new ArrayList<T>();
    }

    @NotNull
    public static <T> List<T> list(int expectedSize) {
        // An ArrayList has no load factor, so expectedSize is used directly as its initial
        // capacity.
        return new ArrayList<T>(expectedSize);
    }

    @NotNull
    public static <T> List<T> list(@NotNull Collection<? extends T> src) {
        return new ArrayList<T>(src);
    }

    @NotNull
    public static <T> List<T> listOf(@NotNull T... values) {
        // Copied into an ArrayList, so the result can grow and does not write through to the
        // values array, unlike Arrays.asList.
        return new ArrayList<T>(Arrays.asList(values));
    }

    @NotNull
    public static List<Integer> listOfInt(@NotNull int... values) {
        final List<Integer> result = list(values.length);
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    @NotNull
    public static <T> List<T> arrayListOf(@NotNull T... values) {
        return listOf(values);
    }

    @NotNull
    public static <T> List<T> immutableListOf(@NotNull T... values) {
        return Collections.unmodifiableList(listOf(values));
    }

    @NotNull
    public static <T> Set<T> set() {
        return new HashSet<T>();
    }

    @NotNull
    public static <T> Set<T> hashSet() {
        return new HashSet<T>();
    }

    @NotNull
    public static <T> Set<T> hashSet(int expectedSize) {
        return new HashSet<T>(capacity(expectedSize));
    }

    @NotNull
    public static <T> Set<T> setOf(@NotNull T... values) {
        return new HashSet<T>(Arrays.asList(values));
    }

    @NotNull
    public static <T> Set<T> hashSetOf(@NotNull T... values) {
        return setOf(values);
    }

    @NotNull
    public static <E extends Enum<E>> Set<E> enumSetOf(@NotNull Class<E> type, @NotNull E... values) {
        final Set<E> result = EnumSet.noneOf(type);
        // Duplicates in values collapse, and iteration follows the enum's declaration order, not
        // the order given.
        result.addAll(Arrays.asList(values));
        return result;
    }

    @NotNull
    public static <T> List<T> copy(@NotNull List<? extends T> src) {
        return new ArrayList<T>(src);
    }

    @NotNull
    public static <T> Set<T> copy(@NotNull Set<? extends T> src) {
        return new HashSet<T>(src);
    }

    @NotNull
    public static <K, V> Map<K, V> copy(@NotNull Map<? extends K, ? extends V> src) {
        return new HashMap<K, V>(src);
    }

    @NotNull
    public static <T> List<T> unmodifiableCopy(@NotNull List<? extends T> src) {
        // Copies before wrapping, so later changes to src do not show, unlike immutable below.
        return Collections.unmodifiableList(copy(src));
    }

    @NotNull
    public static <K, V> Map<K, V> unmodifiableCopy(@NotNull Map<? extends K, ? extends V> src) {
        return Collections.unmodifiableMap(CollectionUtil.<K, V>copy(src));
    }

    /**
     * An unmodifiable view.
     */
    @NotNull
    public static <T> List<T> immutable(@NotNull List<? extends T> src) {
        // Only wraps src: changes made to src later show through the view.
        return Collections.unmodifiableList(src);
    }

    /**
     * An unmodifiable view.
     */
    @NotNull
    public static <K, V> Map<K, V> immutable(@NotNull Map<? extends K, ? extends V> src) {
        return Collections.unmodifiableMap(src);
    }

    /**
     * The hash code of the list's elements, as List.hashCode defines it.
     */
    public static int hashCode(@NotNull List<?> list) {
        return list.hashCode();
    }

    /**
     * Lets a for-each loop walk the iterator, once.
     */
    @NotNull
    public static <T> Iterable<T> iterable(@NotNull final Iterator<T> iterator) {
        return new Iterable<T>() {
            // Hands out the same iterator every time, so a second loop over the result finds it
            // already used up.
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    @NotNull
    public static <T> Iterator<T> iterator(@NotNull Collection<T> src) {
        return src.iterator();
    }

    @NotNull
    public static <T> Iterator<T> iteratorOf(@NotNull T... values) {
        // The iterator comes from a fixed-size list view, so its remove throws
        // UnsupportedOperationException.
        return Arrays.asList(values).iterator();
    }

    private static int capacity(int expectedSize) {
        // Example: expectedSize 100 gives (int)(100 / 0.75) + 1 = 134, while expectedSize 0 gives
        // 1, which is raised to the floor of 16, the HashMap default.
        return Math.max(16, (int) (expectedSize / 0.75f) + 1);
    }

    private CollectionUtil() {
    }
}
