package com.weldezo.is.ps.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;

/**
 * The files of static content and video records: a record's path is a file under the root folder, or an
 * absolute path.
 */
public class ResourceAccessor {

    @NotNull
    private final File rootFolder;

    public ResourceAccessor(@NotNull String rootPath) {
        rootFolder = new File(rootPath);
    }

    /**
     * @throws FileNotFoundException when there is no such file
     */
    @NotNull
    public Resource getResource(@NotNull String path) throws FileNotFoundException {
        final File file = new File(path).isAbsolute() ? new File(path) : new File(rootFolder, path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return new Resource(path, file);
    }

    /**
     * A file found by its path.
     */
    public static class Resource {
        @NotNull
        private final String path;
        @NotNull
        private final File file;

        private Resource(@NotNull String path, @NotNull File file) {
            this.path = path;
            this.file = file;
        }

        @NotNull
        public String getPath() {
            return path;
        }

        public long size() {
            return file.length();
        }

        /**
         * A new stream of the file's bytes; the caller closes it.
         */
        @NotNull
        public InputStream getInput() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
