/*
 * Static helpers that run a Serializer against in-memory byte arrays, files or an MD5 digest, plus
 * round-trip copies through either a Serializer or Java serialization. Byte-array store and load
 * pair up: store yields exactly the serializer's bytes, and load reads them back from any offset
 * window. Most in-memory paths turn IOException into AssertionError, since byte-array streams
 * don't raise it. The byte-array load instead wraps it in StoreException, because truncated data
 * can end the stream early. File paths pass IOException to the caller.
 */
package com.weldezo.is.util.serializers;

import com.weldezo.is.util.DigestOutputStream;
import com.weldezo.is.util.collections.serialized.StoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class that provides different ways of serialization
 */
public class SerializerUtil {
    private SerializerUtil() {
    }

    @NotNull
    public static <T> byte[] digest(@NotNull Serializer<T> serializer, @NotNull T value) {
        try {
            // MD5 is one of the algorithms every Java platform must provide, so
            // NoSuchAlgorithmException is treated as impossible; the result is a 16-byte hash of
            // the stored form.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            DataOutputStream out = new DataOutputStream(DigestOutputStream.digestOutputStream(digest));
            serializer.store(value, out);
            // Closing before digest() flushes the data stream into the digest stream, so the hash
            // covers every written byte.
            out.close();

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (IOException e) {
            // never
            throw new AssertionError(e);
        }
    }


    /**
     * Makes a copy of the object by passing it through Java serialization
     */
    public static <T extends Serializable> T reserialize(T src) {
        // The result is a separate object graph; the unchecked cast relies on the stream returning
        // the same class that was written.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(src);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()));
            T result = (T) in.readObject();
            in.close();
            return result;
        } catch (IOException e) {
            // never
            throw new AssertionError(e);
        } catch (ClassNotFoundException e) {
            // never
            throw new AssertionError(e);
        }
    }

    public static <T> T reserialize(@NotNull Serializer<T> serializer, T src) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The copy holds only what the serializer writes, so fields it omits come back however
            // load sets them.
            serializer.store(src, out);
            out.close();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
            T result = serializer.load(in);
            in.close();
            return result;
        } catch (IOException e) {
            // never
            throw new AssertionError(e);
        }
    }

    /**
     * Stores value into byte array at specified offset location
     */
    public static <T> void store(@NotNull Serializer<T> serializer, T value, byte[] data, int offset) {
        byte[] tmp = store(serializer, value);
        // data needs tmp.length free bytes from offset, else arraycopy throws
        // IndexOutOfBoundsException and data is left unchanged.
        System.arraycopy(tmp, 0, data, offset, tmp.length);
    }

    public static <T> void store(@NotNull Serializer<T> serializer, T value, @NotNull File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            serializer.store(value, out);
        } finally {
            // The stream is closed even when store throws, and any error from close itself is
            // discarded.
            IOUtils.closeQuietly(out);
        }

    }

    public static <T> T load(@NotNull Serializer<T> serializer, @NotNull File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            return serializer.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }

    }

    @Nullable
    public static <T> T loadNullable(@NotNull Serializer<T> serializer, @Nullable byte[] data) {
        return (data == null) ? null : load(serializer, data);
    }

    @Nullable
    public static <T> byte[] storeNullable(@NotNull Serializer<T> serializer, @Nullable T value) {
        // Pairs with loadNullable: a null value becomes a null array and back again, so the
        // serializer never has to encode null.
        return (value == null) ? null : store(serializer, value);
    }

    @NotNull
    public static <T> byte[] store(@NotNull Serializer<T> serializer, T value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            serializer.store(value, out);
            // DataOutputStream writes straight through to the buffer, so toByteArray already holds
            // every byte before the finally closes the stream.
            return buffer.toByteArray();
        } catch (IOException e) {
            // never
            throw new AssertionError(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static <T> T load(@NotNull Serializer<T> serializer, @NotNull byte[] data) {
        return load(serializer, data, 0);
    }

    public static <T> T load(@NotNull Serializer<T> serializer, @NotNull byte[] data, int offset) {
        // Reads from offset to the end; for a 10-byte array and offset 4 the window is 6 bytes.
        return load(serializer, data, offset, data.length - offset);
    }

    public static <T> T load(@NotNull Serializer<T> serializer, @NotNull byte[] data, int offset, int length) {
        // The stream stops at offset + length, so reading past the window gives EOFException,
        // which is wrapped in StoreException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        try {
            return serializer.load(in);
        } catch (IOException e) {
            throw new StoreException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

}
