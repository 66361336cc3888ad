/*
 * Gathers static file-system helpers: the platform null device, temp files and directories deleted
 * at JVM shutdown, precondition checks that throw IOException quoting the absolute path, path
 * resolution and normalization, and byte copies between files and streams. The ensure* checks are
 * combined by the other methods, so copy, move and delete fail before touching data when a file is
 * missing, is a directory or lacks permission. Temporary items are registered with the nested
 * hook, whose one static list grows with each registration and is walked once at shutdown.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.collections.CollectionUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileUtil {

    private static final String DOT = ".";
    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());
    /**
     * Chunk size for the ranged copy; no single read asks for more than this many bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    @NotNull
    public static String nullDevice() {
        // Any Platform value besides WINDOWS and UNIX ends in an AssertionError carrying that
        // value.
        switch (Platform.platform()) {
            case WINDOWS:
                return "nul:";
            case UNIX:
                return "/dev/null";
            default:
                throw new AssertionError(Platform.platform());
        }
    }

    @NotNull
    public static File nullFile() {
        return file(nullDevice());
    }

    @NotNull
    public static File file(@NotNull final String path) {
        return new File(path);
    }

    @NotNull
    public static File file(@NotNull final File parent, @NotNull final String child) {
        return new File(parent, child);
    }

    /** @noinspection HardCodedStringLiteral*/
    public static File createTempFile(final String prefix) throws IOException {
        // The empty suffix means the name is the prefix plus a random part with no extension;
        // File.createTempFile rejects prefixes shorter than three characters.
        final File result = File.createTempFile(prefix, "");
        DeleteOnExitHook.add(result);
        return result;
    }

    /**
     * Creates unique directory endure for specified object in OS temp directory.
     */

    @NotNull
    public static File createTestHomeDir(@NotNull final Object owner) throws IOException {
        // The name starts with the owner's fully qualified class name, and the random part added
        // by createTempFile still gives each call its own directory.
        return createTempDirectory(owner.getClass().getName());
    }

    /** @noinspection HardCodedStringLiteral*/
    @NotNull
    public static File createTempDirectory(final String prefix) throws IOException {
        // Creating a temp file first reserves a unique name; the file is then deleted and a
        // directory made at the same path. Registering before the delete means the directory is
        // still removed at shutdown, recursively, since deleteQuietly uses FileUtils.forceDelete.
        final File result = File.createTempFile(prefix, "");
        DeleteOnExitHook.add(result);
        result.delete();
        FileUtils.forceMkdir(result);
        return result;
    }

    /**
     * Null and missing files are ignored; any Throwable from the delete, including one from inside
     * a directory tree, is logged as SEVERE instead of thrown.
     */
    public static void deleteQuietly(@Nullable final File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
          FileUtils.forceDelete(file);
        } catch (Throwable e) {
          LOGGER.log(Level.SEVERE, "Failed to delete file: " + quote(file), e);
        }
    }

    private FileUtil() {
    }

    public static void ensureIsReadableFile(final File file) throws IOException {
        ensureExists(file);
        ensureIsFile(file);
        ensureCanRead(file);
    }

    /**
     * An existing path must be a writable regular file; a new one needs its parent to be an
     * existing writable directory. The absolute form is taken first so a bare name like out.txt
     * has the working directory as its parent instead of null.
     */
    public static void ensureIsWritableOrCreatable(@NotNull final File file) throws IOException {
        if (file.exists()) {
            ensureIsWritableFile(file);
        } else {
            ensureIsWritableDirectory(file.getAbsoluteFile().getParentFile());
        }
    }

    public static void ensureIsWritableFile(final File file) throws IOException {
        ensureExists(file);
        ensureIsFile(file);
        ensureCanWrite(file);
    }

    public static void ensureIsReadableDirectory(final File file) throws IOException {
        ensureExists(file);
        ensureIsDirectory(file);
        ensureCanRead(file);
    }

    public static void ensureIsWritableDirectory(final File file) throws IOException {
        ensureExists(file);
        ensureIsDirectory(file);
        ensureCanWrite(file);
    }

    /**
     * Only rejects directories; a missing path passes, so callers pair this with ensureExists when
     * the file must be present.
     */
    public static void ensureIsFile(final File file) throws IOException {
        if (file.isDirectory()) {
            throw new IOException("Is a directory: " + quote(file));
        }
    }

    public static void ensureIsDirectory(final File file) throws IOException {
        if (!file.isDirectory()) {
            throw new IOException("Not a directory: " + quote(file));
        }
    }

    public static void ensureExists(final File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException("File does not exist: " + quote(file));
        }
    }

    public static void ensureCanRead(final File file) throws IOException {
        if (!file.canRead()) {
            throw new IOException("Not readable: " + quote(file));
        }
    }

    public static void ensureCanWrite(final File file) throws IOException {
        if (!file.canWrite()) {
            throw new IOException("Not writable: " + quote(file));
        }
    }

    /**
     * Unlike ensureIsWritableOrCreatable, only the parent's write permission is checked; canWrite
     * is false for a missing parent, so that case still fails.
     */
    public static void ensureCanWriteOrCreate(final File file) throws IOException {
        if (file.exists()) {
            ensureCanWrite(file);
        } else {
            ensureCanWrite(file.getAbsoluteFile().getParentFile());
        }
    }

    @NotNull
    public static File resolveFile(@NotNull final File parent, @NotNull final File child) throws IOException {
        // The parent must be a directory even when child is absolute and the parent goes unused.
        ensureIsDirectory(parent);
        if (child.isAbsolute()) {
            return child;
        }
        // A relative child is joined to parent and normalized, e.g. parent /data and child
        // ./in/a.txt become /data/in/a.txt.
        return normalize(new File(parent, child.getPath()).getAbsoluteFile());
    }

    @NotNull
    public static File resolveFile(@NotNull final File parent, @NotNull final String child) throws IOException {
        return resolveFile(parent, file(child));
    }

    /**
     * @param resource relative or absolute resource path.
     */
    public static File getResourceFile(final Class<?> context, final String resource) {
        final File file = file(resource);
        final String path;
        // Absolute paths reach the class loader without their leading slash. Relative ones get the
        // package path in front, so x.txt next to this class becomes com/weldezo/is/util/x.txt.
        if (file.isAbsolute()) {
            path = resource.startsWith("/") ? resource.substring(1) : resource;
        } else {
            final String packageName = context.getPackage().getName();
            final String packagePath = packageName.replace('.', '/');
            path = packagePath + '/' + resource;
        }
        final ClassLoader classLoader = context.getClassLoader();
        return getResourceFile(classLoader, path);
    }

    public static File getResourceFile(String resource) {
        // Uses the system class loader with the path as given; unlike the Class overload, no
        // leading slash is stripped.
        final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        return getResourceFile(classLoader, resource);
    }

    /**
     * The URL goes through a URI because File takes a URI; File(URI) accepts only file: URIs, so a
     * resource packed inside a jar makes it throw IllegalArgumentException.
     */
    public static File getResourceFile(final ClassLoader classLoader, final String resource) {
        try {
            final URL url = classLoader.getResource(resource);
            final URI uri = url.toURI();
            return new File(uri);
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    public static void mkdir(String file) throws IOException {
        mkdir(file(file));
    }

    /**
     * An existing path must be a writable directory; otherwise FileUtils.forceMkdir creates it
     * along with any missing parents.
     */
    public static void mkdir(File dir) throws IOException {
        if (dir.exists()) {
            ensureIsDirectory(dir);
            ensureCanWrite(dir);
        } else {
            FileUtils.forceMkdir(dir);
        }
    }

    public static File mkdir(File root, String name) throws IOException {
        final File dir = new File(root, name);
        mkdir(dir);
        return dir;
    }

    /**
     * A missing file passes ensureIsFile but then fails ensureCanWrite, since canWrite is false
     * for it; a false return from File.delete becomes an IOException.
     */
    public static void delete(@NotNull final File file) throws IOException {
        ensureIsFile(file);
        ensureCanWrite(file);
        if (!file.delete()) {
            throw new IOException("Unable to delete file: " + quote(file));
        }
    }

    /**
     * Converts absolute <code>file</code> path to a file system path relative to <code>rootDir</code>.
     * <code>rootDir</code> is assumed to be a file system parent of <code>file</code>
     * @return relative <code>file</code> path
     */
    public static File fileTo(@NotNull final File rootDir, @NotNull final File file) {
        // Walks up from file collecting names until it reaches rootDir, e.g. root /a and file
        // /a/b/c give segments [c, b]. Equality is File.equals on the path, so both must be
        // written alike, both absolute or both relative; if file equals rootDir the result is just
        // a dot.
        final List<String> segments = new ArrayList<>();
        File parent = file;
        while (!rootDir.equals(parent)) {
            segments.add(parent.getName());
            parent = parent.getParentFile();
            if (parent == null) {
                throw new IllegalArgumentException(quote(rootDir) + " is not parent of " + quote(file));
            }
        }
        // Segments were collected leaf first, so they are appended in reverse after the leading
        // dot, always joined with '/', giving ./b/c in the example above.
        final StringBuilder buffer = new StringBuilder(DOT);
        for (int i = segments.size() - 1; i >= 0; --i) {
            buffer.append('/').append(segments.get(i));
        }
        return file(buffer.toString());
    }

    /**
     * Folds every byte as hash = 31 * hash + byte starting from 1, as List.hashCode does; read
     * returns bytes as 0..255, so bytes 1 and 2 give 31 * (31 + 1) + 2 = 994. An empty file yields
     * 0 instead of 1, and the int wraps on overflow.
     */
    public static int contentHash(final File file) throws IOException {
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int c = in.read();
            if (c == -1) {
                return 0;
            }
            int result = 1;
            do {
                result = 31 * result + c;
                c = in.read();
            } while (c != -1);
            return result;
        } finally {
            IOUtil.closeQuietly(in);
        }
    }

    /**
     * Does nothing for an existing path; otherwise creates every missing parent directory and then
     * the empty file.
     */
    public static void createFile(final File file) throws IOException {
        if (file.exists()) {
            return;
        }
        final File dir = file.getParentFile();
        FileUtils.forceMkdir(dir);
        file.createNewFile();
    }

    public static void copy(@NotNull final File inputFile, @NotNull final OutputStream out) throws IOException {
        ensureIsReadableFile(inputFile);
        final InputStream in = new FileInputStream(inputFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Copies only the bytes of range: skips range.from bytes, raising EOFException if skip reports
     * fewer, then copies range.length() bytes.
     */
    public static void copy(@NotNull final File inputFile, @NotNull final OutputStream out, @NotNull final LongRange range) throws IOException {
        ensureIsReadableFile(inputFile);
        final InputStream in = new FileInputStream(inputFile);
        try {
            long skipped = in.skip(range.from);
            if (skipped != range.from) {
                throw new EOFException();
            }
            copy(in, out, range.length());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Each read asks for at most the bytes still owed, capped at the buffer size, so nothing past
     * count is consumed; count 5000 takes a read of up to 4096, then reads of up to the rest.
     * Short reads just loop again, a stream ending early raises EOFException, and a count of zero
     * or less copies nothing.
     */
    private static void copy(@NotNull final InputStream in, @NotNull final OutputStream out, final long count) throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long copied = 0;
        while (copied < count) {
            final int len = ConversionUtil.toInt(Math.min(count - copied, buffer.length));
            final int n = in.read(buffer, 0, len);
            if (n == -1) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            copied += n;
        }
    }

    /**
     * The target may be an existing writable file or a new one in a writable directory; out is
     * closed here, while the input stream is left to the caller.
     */
    public static void copy(@NotNull final InputStream in, @NotNull final File outputFile) throws IOException {
        ensureCanWriteOrCreate(outputFile);
        final OutputStream out = new FileOutputStream(outputFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * outputFile must already exist and be writable, as canWrite is false for a missing path; the
     * Reader is left open, and IOUtils.copy encodes its characters in the platform default
     * charset.
     */
    public static void copy(@NotNull final Reader in, @NotNull final File outputFile) throws IOException {
        ensureCanWrite(outputFile);
        final OutputStream out = new FileOutputStream(outputFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static void move(@NotNull String srcFile, @NotNull String dstFile) throws IOException {
        File src = file(srcFile);
        move(src, file(dstFile));
    }

    /**
     * The source must be an existing writable file and the destination's parent writable; the move
     * itself is File.renameTo, whose false result becomes an IOException.
     */
    public static void move(@NotNull final File src, @NotNull final File dst) throws IOException {
        ensureIsWritableFile(src);
        ensureCanWrite(dst.getAbsoluteFile().getParentFile());
        if (!src.renameTo(dst)) {
            throw new IOException("Unable to move file: " + quote(src) + " to " + quote(dst));
        }
    }

    /**
     * Goes through the Reader copy, so the same precondition on file and the platform default
     * charset apply.
     */
    public static void writeString(@NotNull final String text, @NotNull final File file) throws IOException {
        copy(new StringReader(text), file);
    }

    @NotNull
    private static String quote(@NotNull final File file) {
        // Wraps the absolute path in single quotes for the error and log messages above.
        return '\'' + file.getAbsolutePath() + '\'';
    }

    @SuppressWarnings({ "MethodMayBeStatic" })
    private static class DeleteOnExitHook extends Thread {

        // Set once the hook starts; from then on add refuses new files, so the list the hook walks
        // outside the lock can no longer change.
        private static boolean SHUTDOWN_IN_PROGRESS = false;
        private static final List<File> FILE_LIST = new ArrayList<>();

        private DeleteOnExitHook() {
        }

        private static void add(final File file) {
            synchronized (FILE_LIST) {
                if (SHUTDOWN_IN_PROGRESS) {
                    throw new IllegalStateException("Shutdown in progress");
                }

                // The list only grows, so it is empty only on the first add, and one hook thread
                // serves every registered file.
                if (FILE_LIST.isEmpty()) {
                    Runtime.getRuntime().addShutdownHook(new DeleteOnExitHook());
                }
                FILE_LIST.add(file);
            }
        }

        @Override
        public void run() {
            final List<File> files;
            synchronized (FILE_LIST) {
                if (SHUTDOWN_IN_PROGRESS) {
                    throw new IllegalStateException("Shutdown in progress");
                }
                SHUTDOWN_IN_PROGRESS = true;
                files = FILE_LIST;
            }
            // Walks newest first, so items registered later are deleted before earlier ones; paths
            // already gone are skipped.
            for (int i = files.size() - 1; i >= 0; --i) {
                final File file = files.get(i);
                if (file.exists()) {
                    deleteQuietly(file);
                }
            }
        }
    }

    /**
     * Rebuilds the path from its segments, dropping "." segments.
     */
    @NotNull
    public static File normalize(@NotNull final File file) {
        // Collects names from the file up to the root, leaf first; a root's name is empty, so its
        // path, such as /, is used instead. Only parent segments equal to a dot are dropped; the
        // file's own name is kept as is.
        final List<String> segList = CollectionUtil.list();
        segList.add(file.getName());
        File parent = file.getParentFile();
        while (parent != null) {
            String name = parent.getName();
            if (name.isEmpty()) {
                name = parent.getPath();
            }
            if (!DOT.equals(name)) {
                segList.add(name);
            }
            parent = parent.getParentFile();
        }
        // The last collected segment is the topmost, e.g. /x/./y gives [y, x, /] and is rebuilt as
        // /x/y.
        File result = new File(segList.get(segList.size() - 1)); // root
        for (int i = segList.size() - 2; i >= 0; --i) {
            result = new File(result, segList.get(i));
        }
        return result;
    }

    @NotNull
    public static String extension(@NotNull final File file) {
        final String name = file.getName();
        final int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            return name.substring(dotIndex + 1);
        }
        return "";
    }
}
