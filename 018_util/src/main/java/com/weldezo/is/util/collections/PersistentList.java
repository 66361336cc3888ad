/*
 * Keeps an ArrayList mirrored in a file: each overridden mutating call first changes the in-memory
 * list, then rewrites the whole file through store. The file holds an int count followed by each
 * element written by the element serializer, and load reads that same layout back. Construction
 * either loads from the file, creating it with a count of 0 first if it is absent, or writes the
 * given source list out at once.
 */
package com.weldezo.is.util.collections;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentList<T> extends ArrayList<T> {

    /**
     * Writes and reads one element at a time; load reads exactly count elements in sequence, so it
     * must consume just what store produced for each one.
     */
    @NotNull
    private final Serializer<T> elementSerializer;
    @NotNull
    private final File file;

    @NotNull
    public static <T> PersistentList<T> create(@NotNull File file,
                                               @NotNull Serializer<T> elementSerializer)
            throws IOException {
        return new PersistentList<T>(file, elementSerializer, null);
    }

    @NotNull
    public static <T> PersistentList<T> create(@NotNull File file,
                                               @NotNull Serializer<T> elementSerializer,
                                               @NotNull List<T> src)
            throws IOException {
        return new PersistentList<T>(file, elementSerializer, src);
    }

    /**
     * Each mutator follows this pattern: call the ArrayList version, then persist; if the write
     * fails, the in-memory change remains and an AssertionError is thrown.
     */
    public boolean add(T e) {
        boolean result = super.add(e);
        storeQuietly();
        return result;
    }

    public boolean remove(Object o) {
        boolean result = super.remove(o);
        storeQuietly();
        return result;
    }

    public boolean addAll(Collection<? extends T> c) {
        boolean result = super.addAll(c);
        storeQuietly();
        return result;
    }

    public boolean removeAll(Collection<?> c) {
        boolean result = super.removeAll(c);
        storeQuietly();
        return result;
    }

    public boolean retainAll(Collection<?> c) {
        boolean result = super.retainAll(c);
        storeQuietly();
        return result;
    }

    public Iterator<T> iterator() {
        // The anonymous subclass adds a file write after each removal made through an iterator;
        // store itself iterates this list through this same method.
        return new ProxyIterator<T>(super.iterator()) {
            public void remove() {
                super.remove();
                storeQuietly();
            }
        };
    }

    public boolean addAll(int index, Collection<? extends T> c) {
        boolean result = super.addAll(index, c);
        storeQuietly();
        return result;
    }

    public T set(int index, T element) {
        T result = super.set(index, element);
        storeQuietly();
        return result;
    }

    public void add(int index, T element) {
        super.add(index, element);
        storeQuietly();
    }

    public T remove(int index) {
        T result = super.remove(index);
        storeQuietly();
        return result;
    }

    public void clear() {
        super.clear();
        storeQuietly();
    }

    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        storeQuietly();
    }

    public boolean removeIf(Predicate<? super T> filter) {
        boolean result = super.removeIf(filter);
        storeQuietly();
        return result;
    }

    public void replaceAll(UnaryOperator<T> operator) {
        super.replaceAll(operator);
        storeQuietly();
    }

    public void sort(Comparator<? super T> c) {
        super.sort(c);
        storeQuietly();
    }

    private PersistentList(@NotNull final File file,
                           @NotNull final Serializer<T> elementSerializer,
                           @Nullable List<T> src)
        throws IOException {
        // ArrayList's copy constructor copies src, so later changes to src reach neither this list
        // nor the file; with no source the list starts empty and load fills it.
        super(src != null ? src : new ArrayList<T>());
        this.file = file;
        this.elementSerializer = elementSerializer;
        // A null source means the file's contents are used; a given source overwrites whatever the
        // file held.
        if (src == null) {
            load();
        } else {
            store();
        }
    }

    private void load() throws IOException {
        if (!file.exists()) {
            // A missing file is first written from the still empty list, so it holds a count of 0
            // and the read below adds nothing.
            store();
        }
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                T element = elementSerializer.load(in);
                // super.add skips the overridden add, which would rewrite the file while it is
                // still being read.
                super.add(element);
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void storeQuietly() {
        try {
            store();
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked error so that overridden ArrayList
            // methods, which cannot declare it, can still persist.
            throw new AssertionError(e);
        }
    }

    private void store() throws IOException {
        // FileOutputStream truncates the file, so each call replaces the previous contents; for
        // example, a list of three elements writes the int 3 and then three serialized elements.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(size());
            for (T element : this) {
                elementSerializer.store(element, out);
            }
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

}
