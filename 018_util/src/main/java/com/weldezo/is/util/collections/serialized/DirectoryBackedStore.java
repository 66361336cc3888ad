/*
 * Every call works on the disk directly; the object holds only the directory and the two
 * serializers. Keys are never written, since the key's digest names the value's file, so iteration
 * can yield values but not keys. Size, and with it capacity, is a count of the directory listing.
 * The factory creates the directory before the store is built.
 */
package com.weldezo.is.util.collections.serialized;

import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.FileUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.SerializerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A store with one file per key in a directory: the file is named by the digest of the serialized
 * key and holds the serialized value. Read and write failures are StoreExceptions.
 */
public class DirectoryBackedStore<K, V> implements ObjectStore<K, V> {

    @NotNull
    private final File directory;
    @NotNull
    private final Serializer<K> keySerializer;
    @NotNull
    private final Serializer<V> valueSerializer;

    @NotNull
    public static <K, V> DirectoryBackedStore<K, V> directoryBackedStore(@NotNull File directory,
                                                                       @NotNull Serializer<K> keySerializer,
                                                                       @NotNull Serializer<V> valueSerializer)
        throws IOException {
        // A failure to create the directory surfaces here as an IOException, not as a
        // StoreException.
        FileUtil.mkdir(directory);
        return new DirectoryBackedStore<K, V>(directory, keySerializer, valueSerializer);
    }

    private DirectoryBackedStore(@NotNull File directory, @NotNull Serializer<K> keySerializer,
                                 @NotNull Serializer<V> valueSerializer) {
        this.directory = directory;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
    }

    @Override
    public int size() {
        // Counts whatever listFiles returns, so any other file in the directory counts as well.
        return files().length;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(@NotNull Object key) {
        // Only checks that the file exists, so a file with unreadable content still counts as
        // contained.
        return file(key).exists();
    }

    @Override
    @Nullable
    public V get(@NotNull Object key) {
        File file = file(key);
        // A missing file gives null; a file that is present but cannot be read raises a
        // StoreException from load.
        return file.exists() ? load(file) : null;
    }

    @Override
    public void put(@NotNull K key, @NotNull V value) {
        try {
            // The file name depends only on the serialized key, so putting the same key again
            // overwrites the same file.
            SerializerUtil.store(valueSerializer, value, file(key));
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public void remove(@NotNull Object key) {
        //noinspection ResultOfMethodCallIgnored
        file(key).delete();
    }

    @Override
    public void clear() {
        // The result of delete is ignored, so a file that cannot be deleted stays in place and is
        // still counted by size.
        for (File file : files()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    @Override
    public int getCapacity() {
        // Capacity is simply the current number of files.
        return size();
    }

    /**
     * A directory holds any number of files.
     */
    @Override
    public void setCapacity(int capacity) {
    }

    @Override
    @NotNull
    public Iterator<V> iterator() {
        List<V> result = new ArrayList<V>();
        for (File file : files()) {
            // Every file is loaded before the iterator is returned, so a single unreadable file
            // makes the whole call fail with a StoreException. The order is whatever listFiles
            // gives.
            result.add(load(file));
        }
        return result.iterator();
    }

    @NotNull
    private File[] files() {
        File[] result = directory.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed; the empty
        // array makes the store look empty instead of failing.
        return result != null ? result : new File[0];
    }

    /**
     * Keys whose serialized forms have equal digests map to the same file name, the digest in hex.
     */
    @NotNull
    private File file(@NotNull Object key) {
        //noinspection unchecked
        return new File(directory, ArrayUtil.toHexString(SerializerUtil.digest(keySerializer, (K) key)));
    }

    @NotNull
    private V load(@NotNull File file) {
        try {
            return SerializerUtil.load(valueSerializer, file);
        } catch (IOException e) {
            throw new StoreException(e);
        } catch (RuntimeException e) {
            // Runtime failures from the serializer are wrapped too, so bad file content reaches
            // callers only as a StoreException.
            throw new StoreException(e);
        }
    }
}
