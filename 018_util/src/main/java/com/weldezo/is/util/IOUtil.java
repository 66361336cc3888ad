/*
 * Static stream helpers: Java serialization to and from byte arrays, closeQuietly overloads that
 * log failures at SEVERE, byte copies between streams, DataInput/DataOutput and URLs, whole-input
 * reads into bytes or UTF-8 strings, and readers and writers over files checked first through
 * FileUtil. Apart from the closeQuietly overloads, copy(URL, OutputStream) is the only method that
 * closes a stream it was handed. Readers and writers returned here belong to the caller, who must
 * close them.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.callbacks.Option;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class IOUtil {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

    /**
     * The cast is unchecked, so a wrong T only shows up as a ClassCastException where the caller
     * uses the result.
     */
    public static <T> T deserialize(final byte[] data) throws ClassNotFoundException, IOException {
        final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            //noinspection unchecked,ProhibitedExceptionDeclared
            return (T) in.readObject();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The stream is closed before toByteArray so ObjectOutputStream flushes its buffered block
     * data into buffer; reading the array earlier could give truncated bytes.
     */
    public static byte[] serialize(final Serializable value) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(buffer);
        try {
            out.writeObject(value);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return buffer.toByteArray();
    }

    /**
     * Deep copy by a serialization round trip; every object reachable from value must be
     * Serializable, or NotSerializableException is thrown. ClassNotFoundException becomes
     * AssertionError because the classes were already loaded to write value.
     */
    public static <T extends Serializable> T reserialize(final T value) throws IOException {
        final byte[] buffer = serialize(value);
        try {
            //noinspection unchecked
            return (T) deserialize(buffer);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like {@link IOUtils#closeQuietly(Closeable)}, but this method logs errors as {@link Level#SEVERE}
     * @param closeable - resource to close
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to close " + e);
        }
    }

    /**
     * Attempts to close data output stream and logs an error if fails.
     * All exceptions are eaten.
     *
     * @param out - opened stream
     */
    public static void closeQuietly(@NotNull final DataOutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to close data output stream", e);
        }
    }

    /**
     * Attempts to close file channel and logs an error if fails.
     * All exceptions are eaten
     *
     * @param channel to close
     */
    public static void closeQuietly(@NotNull final FileChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to close channel", e);
        }
    }

    /**
     * Attempts to close random access file and logs an error if fails.
     * All exceptions are eaten
     *
     * @param randomAccessFile to close
     */
    public static void closeQuietly(@NotNull final RandomAccessFile randomAccessFile) {
        try {
            randomAccessFile.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to close random access file", e);
        }
    }

    /**
     * Closes each stream the Option yields when iterated, so an empty Option closes nothing.
     */
    public static void closeQuietly(@NotNull final Option<InputStream> in) {
        for (InputStream v : in) {
            closeQuietly(v);
        }
    }

    /**
     * IOUtils.closeQuietly ignores null and discards an IOException without logging, unlike the
     * overloads above.
     */
    public static void closeQuietly(@NotNull final InputStream in) {
        IOUtils.closeQuietly(in);
    }

    @NotNull
    public static byte[] readBytes(@NotNull final InputStream in) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(in, buffer);
        return buffer.toByteArray();
    }

    @NotNull
    public static byte[] readBytes(@NotNull final DataInput in, final int count) throws IOException {
        final byte[] buffer = new byte[count];
        in.readFully(buffer);
        return buffer;
    }

    /** @noinspection WeakerAccess, unused*/
    @NotNull
    public static String readString(@NotNull final File file) throws IOException {
        // Decoded as UTF-8 by the stream overload; the file stream is closed here even when
        // reading fails.
        final InputStream in = new FileInputStream(file);
        try {
            return readString(in);
        } finally {
            closeQuietly(in);
        }
    }

    @NotNull
    public static String readString(@NotNull final String fileName) throws IOException {
        return readString(new File(fileName));
    }

    @NotNull
    public static String readString(@NotNull final InputStream in) throws IOException {
        final byte[] data = IOUtils.toByteArray(in);
        return new String(data, "UTF-8");
    }

    /**
     * Closes both the URL stream and out, even on failure, so out cannot be written after this
     * returns.
     */
    public static void copy(@NotNull final URL src, @NotNull final OutputStream out) throws IOException {
        final InputStream in = src.openStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public static long copy(@NotNull final URL src, @NotNull final DataOutput out) throws IOException {
        final InputStream in = src.openStream();
        try {
            return copy(in, out);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Returns the number of bytes copied; neither side is closed.
     */
    public static long copy(@NotNull final InputStream in, @NotNull final DataOutput out) throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copy(@NotNull final InputStream in, @NotNull final OutputStream out) throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copy(@NotNull final DataInput in, @NotNull final DataOutput out) throws IOException {
        long count = 0;
        try {
            for (int n = in.readUnsignedByte(); n != -1; n = in.readUnsignedByte()) {
                out.write(n);
                ++count;
            }
        } catch (EOFException e) {
            // DataInput tells its end by EOFException, not by -1; readByte gave -1 for the byte 0xFF.
        }
        return count;
    }

    /**
     * Copies exactly count bytes; a shorter input ends with EOFException from readByte. Negative
     * bytes are fine because write(int) keeps the low eight bits.
     */
    public static void copy(@NotNull final DataInput in, final int count, @NotNull final OutputStream out) throws IOException {
        for (int i = 0; i < count; ++i) {
            final byte b = in.readByte();
            out.write(b);
        }
    }

    @NotNull
    public static InputStream inputStream(@NotNull final Class<?> clazz, @NotNull final String resource) throws FileNotFoundException {
        // Class.getResourceAsStream resolves a name without a leading slash against the class's
        // package and one with it from the class path root; a null result becomes
        // FileNotFoundException.
        final InputStream result = clazz.getResourceAsStream(resource);
        if (result == null) {
            throw new FileNotFoundException("Resource not found: '" + resource + '\'');
        }
        return result;
    }

    @NotNull
    public static Reader reader(@NotNull final Class<?> clazz, @NotNull final String resource) throws FileNotFoundException {
        // Decodes with the platform default charset.
        return new InputStreamReader(inputStream(clazz, resource));
    }

    @NotNull
    public static Reader reader(@NotNull final String fileName) throws IOException {
        return reader(new File(fileName));
    }

    @SuppressWarnings({"deprecation",})
    @NotNull
    public static Reader reader(@NotNull final File file) throws IOException {
        // Rejects a directory early; a missing file is reported by FileInputStream as
        // FileNotFoundException.
        FileUtil.ensureIsFile(file);
        return new InputStreamReader(new FileInputStream(file));
    }

    @NotNull
    public static Writer writer(@NotNull final String fileName) throws IOException {
        return writer(new File(fileName));
    }

    @SuppressWarnings({"deprecation", })
    @NotNull
    public static Writer writer(@NotNull final File file) throws IOException {
        // The file must be writable or creatable in a writable directory; FileOutputStream then
        // truncates any existing content and the writer encodes in the platform default charset.
        FileUtil.ensureIsWritableOrCreatable(file);
        return new OutputStreamWriter(new FileOutputStream(file));
    }

    @NotNull
    public static Writer writer(@NotNull final String fileName, final String encoding) throws IOException {
        return writer(new File(fileName), encoding);
    }

    @SuppressWarnings({"deprecation", })
    @NotNull
    public static Writer writer(@NotNull final File file, @NotNull final String encoding) throws IOException {
        FileUtil.ensureIsWritableOrCreatable(file);
        // An unknown encoding name makes OutputStreamWriter throw UnsupportedEncodingException.
        return new OutputStreamWriter(new FileOutputStream(file), encoding);
    }

    /** @noinspection WeakerAccess*/
    @NotNull
    public static PrintWriter printWriter(@NotNull final String fileName) throws IOException {
        return printWriter(new File(fileName));
    }

    /** @noinspection WeakerAccess*/
    @NotNull
    public static PrintWriter printWriter(@NotNull final File file) throws IOException {
        // PrintWriter swallows write errors, which show only through checkError.
        return new PrintWriter(writer(file));
    }

    @NotNull
    public static byte[] toByteArray(@NotNull final String... lines) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final PrintWriter out = new PrintWriter(buffer);
        try {
            for (final String line : lines) {
                out.println(line);
            }
        } finally {
            out.close();
        }
        return buffer.toByteArray();
    }

    private IOUtil() {
    }
}
