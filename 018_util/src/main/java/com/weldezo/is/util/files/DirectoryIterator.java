package com.weldezo.is.util.files;

import com.weldezo.is.util.collections.CollectionUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * The files under a directory and its subdirectories (not the directories themselves), depth
 * first. A missing directory has none.
 */
public class DirectoryIterator implements Iterator<File> {

    @NotNull
    private final LinkedList<File> pending = new LinkedList<File>();

    public DirectoryIterator(@NotNull File directory) {
        expand(directory);
        advance();
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    @NotNull
    public File next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        File result = pending.removeFirst();
        advance();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    /**
     * Replaces leading directories by their contents until a file leads.
     */
    private void advance() {
        while (!pending.isEmpty() && pending.getFirst().isDirectory()) {
            expand(pending.removeFirst());
        }
    }

    private void expand(@NotNull File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            pending.addAll(0, CollectionUtil.listOf(children));
        }
    }
}
